/*
 * Serializable so its cached form can be stored; id and num identify the exam.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 试卷的答案(缓存), 按试卷编号取
 */
@Data
public class ExamResultDto implements Serializable {
    private Long id;
    private String num;
    private List<ExamAnswerDto> answers;
}
