/*
 * Lombok-generated holder of a difficulty name, its type and a count.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import lombok.Data;

@Data
public class DifficultyQuestionCount {
    private String difficultyName;

    private Integer difficultyType;

    private Long count;
}
