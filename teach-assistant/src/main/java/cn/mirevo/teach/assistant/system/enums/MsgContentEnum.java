/*
 * Pairs each official message type with the text sent for it. Callers pick a constant and read its
 * type and template through the two getters.
 */
package cn.mirevo.teach.assistant.system.enums;

import com.kuaike.scrm.common.enums.OfficialMsgTypeEnum;

public enum MsgContentEnum {

    TEACHER_FEEDBACK_CONTENT(OfficialMsgTypeEnum.TEACHER_FEEDBACK_NOTICE, "老师给你点评了，快去看看"),

    MOCK_EXAM_SCORE_CONTENT(OfficialMsgTypeEnum.MOCK_EXAM_SCORE_NOTICE, "同学你好，模考成绩出来了，快来查成绩吧!"),

    /**
     * {0} marks where a caller-supplied value goes, here the deadline.
     */
    ASSIGNMENT_SUBMISSION_CONTENT(OfficialMsgTypeEnum.ASSIGNMENT_SUBMISSION_NOTICE, "交作业咯，截止：{0}"),

    /**
     * The template is empty, so reading it yields no text.
     */
    COURSE_COMMENCEMENT_CONTENT(OfficialMsgTypeEnum.COURSE_COMMENCEMENT_NOTICE,""),

    /**
     * RANKING_CONTENT_UP and RANKING_CONTENT_DOWN share RANKING_NOTICE, so a message type alone
     * does not identify one constant; the direction of the rank change chooses between them.
     */
    RANKING_CONTENT_UP(OfficialMsgTypeEnum.RANKING_NOTICE, "你的排名上升了{0}位，继续保持哦！"),

    RANKING_CONTENT_DOWN(OfficialMsgTypeEnum.RANKING_NOTICE, "你的排名落后了{0}位，要加油了！");

    private final OfficialMsgTypeEnum msgType;

    private final String contentTemplate;

    MsgContentEnum(OfficialMsgTypeEnum msgType, String contentTemplate) {
        this.msgType = msgType;
        this.contentTemplate = contentTemplate;
    }

    public OfficialMsgTypeEnum getMsgType() {
        return msgType;
    }

    public String getContentTemplate() {
        return contentTemplate;
    }
}
