/*
 * Holds answer statistics for one knowledge point: wrong and finished counts, both per attempt and
 * per distinct user, and an error rate kept as text.
 */
package cn.mirevo.teach.assistant.answer.dto;

import lombok.Data;

@Data
public class KnowledgeStaticDto {
    private Long knowledgeId;
    /**
     * 错误次数
     */
    private Integer wrongCount;
    /**
     * 统计答题次数总数
     */
    private Integer finishCount;
    /**
     * 错误率
     */
    private String wrongRate;

    /**
     * 错误人数
     */
    private Integer wrongUserCount;
    /**
     * 答题人数
     */
    private Integer finishUserCount;

    private Long questionId;

    private Long bizId;

    private Long classExamId;
}
