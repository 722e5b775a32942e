/*
 * Lombok holder of one knowledge point's answer statistics; the right rate is kept as a String,
 * not a number.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import java.util.Set;

import lombok.Data;

@Data
public class KnowledgeCountDto {
    // 知识点ID
    private Long knowledgeId;

    // 相关题目ID
    private Set<Long> questionIds;

    // 正确率
    private String rightRate;

    // 累计完成次数
    private Integer finishCount;

    // 累计错题次数
    private Integer wrongCount;
}
