/*
 * Lombok @Data wrapper that pairs one business id with a list of QuestionSourceDto entries.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.util.List;

@Data
public class QuestionSourceParams {

    private Long bizId;
    private List<QuestionSourceDto> dtoList;


}
