/*
 * Describes one row of an exam list, with type, usage, answer counts, creator, update time and two
 * status flags; Lombok's @Data generates its accessors.
 */
package cn.mirevo.teach.assistant.exampaper.rsp;

import lombok.Data;

import java.util.Date;

@Data
public class ExamListRsp {
    private String examNum;
    private String examName;
    private Integer examType;
    /**
     * Text for the examType code, carried beside it.
     */
    private String examTypeDesc;
    private String usage;
    private Integer answerStuCount;
    private Integer answerCount;
    private Integer editable;
    private String creatorName;
    private Date updateTime;
    private Integer shelfStatus;
    private Integer publicExplanationStatus;
    /**
     * Kept as a String, not a numeric type.
     */
    private String averageExamRightRate;
}
