/*
 * Lombok @Data row keyed by user id and knowledge id, carrying two integer counts.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

@Data
public class UserKnowResultDto {

    private Long userId;
    private Long knowledgeId;
    private Integer finishCount;
    private Integer wrongCount;

}
