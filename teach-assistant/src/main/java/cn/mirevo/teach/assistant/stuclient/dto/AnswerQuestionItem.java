package cn.mirevo.teach.assistant.stuclient.dto;

import lombok.Data;

/**
 * 错题重做的单题答案
 *
 */
@Data
public class AnswerQuestionItem {

    /**
     * 题目编号
     */
    private String num;

    /**
     * 学生答案
     */
    private String answer;
}
