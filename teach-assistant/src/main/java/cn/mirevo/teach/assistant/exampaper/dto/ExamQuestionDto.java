/*
 * Question content from QuestionItem plus its score and position in one exam; equals, hashCode and
 * toString include the inherited fields.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import cn.mirevo.teach.assistant.questions.resp.QuestionItem;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 试卷中的题目: 在题目内容之上带有分值和在试卷中的序号
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ExamQuestionDto extends QuestionItem {
    private String score;

    private Integer seq;
}
