package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

/**
 * One source to look up, by name and type.
 */
@Data
public class QuestionSourceDto {

    /**
     * A source is matched by name and type together, not by name alone.
     */
    private String sourceName;
    private Integer sourceType;
}
