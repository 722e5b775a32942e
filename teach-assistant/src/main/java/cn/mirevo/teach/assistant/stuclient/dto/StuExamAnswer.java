package cn.mirevo.teach.assistant.stuclient.dto;

import lombok.Data;

/**
 * 学生练习的答题情况
 *
 */
@Data
public class StuExamAnswer {

    /**
     * questionNum的序号
     */
    private Integer seq;
    // 题目编号
    private String questionNum;
    // 学生答案
    private String stuAnswer;
    // 正确答案
    private String rightAnswer;
    // 是否是正确的
    private Integer isRight;

}
