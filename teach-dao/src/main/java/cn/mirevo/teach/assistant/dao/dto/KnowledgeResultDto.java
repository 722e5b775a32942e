/*
 * Lombok @Data row that pairs a knowledge id and a question id with two integer counts.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

@Data
public class KnowledgeResultDto {

    private Long knowledgeId;
    private Long questionId;
    private Integer finishCount;
    private Integer wrongCount;
}
