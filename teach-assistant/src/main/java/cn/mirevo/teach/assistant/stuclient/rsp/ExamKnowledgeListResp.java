/*
 * Per-knowledge-item exam statistics: difficulty and right rates, scores, and counts of correct,
 * wrong and total questions.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class ExamKnowledgeListResp {

    private String name;

    /**
     * Rates and scores are BigDecimal, so decimal values stay exact, unlike double.
     */
    private BigDecimal difficultyRate;

    private BigDecimal examRightRate;

    private BigDecimal totalScore;

    private BigDecimal rightScore;

    private BigDecimal rightRate;

    private Integer correctCount;

    private Integer wrongCount;

    private Integer questionCount;
}
