package cn.mirevo.teach.assistant.answer.dto;

import lombok.Data;

/**
 * Number of answers one user made, optionally within one class.
 */
@Data
public class UserQuestionDto {
    private Long userId;
    /**
     * Null when the count covers answers from every class.
     */
    private Long classId;
    /**
     * 已完成题数
     */
    private Integer finishCount;
}
