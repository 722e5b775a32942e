package cn.mirevo.teach.assistant.exampaper.dto;

import lombok.Data;

/**
 * 试卷中的一个小题: 编号、在试卷中的序号和分值
 */
@Data
public class ExamQuestionsItem {
    private String num;

    /**
     * Must run 1, 2, 3 across the whole paper without gaps, or saving fails.
     */
    private Integer seq;

    /**
     * 分值, 文本形式, 如 "0.8"
     */
    private String score;
}
