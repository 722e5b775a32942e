/*
 * Carries answer statistics for one question: answer, wrong and valid-submission counts, a
 * correctness rate as text, and a per-option breakdown.
 */
package cn.mirevo.teach.assistant.answer.dto;

import cn.mirevo.teach.assistant.classmanager.dto.ExamOptionDto;

import java.util.List;

import lombok.Data;

@Data
public class QuestionStaticDto {
    private Long questionId;
    /**
     * 收好答案总数
     */
    private Integer answerCount;
    /**
     * 错误数
     */
    private Integer wrongCount;

    /**
     * 有效提交数
     */
    private Integer validAnswerCount;

    /**
     * 正确率
     */
    private String rightRate;

    private List<ExamOptionDto> optionDtoList;
}
