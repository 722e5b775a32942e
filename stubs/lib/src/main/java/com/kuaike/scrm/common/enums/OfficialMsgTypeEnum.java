/*
 * Stand-in for the SCRM system's official-account template message types.
 */
package com.kuaike.scrm.common.enums;

public enum OfficialMsgTypeEnum {

    /** 老师点评通知 */
    TEACHER_FEEDBACK_NOTICE(1),
    /** 模考成绩通知 */
    MOCK_EXAM_SCORE_NOTICE(2),
    /** 作业提交通知 */
    ASSIGNMENT_SUBMISSION_NOTICE(3),
    /** 开课通知 */
    COURSE_COMMENCEMENT_NOTICE(4),
    /** 排名变化通知 */
    RANKING_NOTICE(5);

    private final Integer value;

    OfficialMsgTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
