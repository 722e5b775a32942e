/*
 * Lombok @Data carrier of an id, two integer counts and a BigDecimal difficulty value.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class QuestionDifficultyDto {

    private Long id;
    private Integer finishCount;
    private Integer wrongCount;
    private BigDecimal difficulty;

}
