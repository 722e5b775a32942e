/*
 * Carries score statistics for one class exam: highest, lowest and average scores, the number
 * examined, and the correct rate.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.math.BigDecimal;

/**
 * Lombok's equals compares the BigDecimal fields by value and scale.
 */
@Data
public class ExamResultScoreDto {
    /** 班级考试id */
    private Long classExamId;

    /** 最高分 */
    private BigDecimal maxScore;

    /** 最低分 */
    private BigDecimal minScore;

    /** 评测人数 */
    private Integer examCount;

    /** 平均分 */
    private BigDecimal averageScore;

    /** 正确率 */
    private BigDecimal rightRate;
}
