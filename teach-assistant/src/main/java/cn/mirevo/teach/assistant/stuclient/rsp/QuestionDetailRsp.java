/*
 * Response object pairing one question's shared content, held in the nested QuestionViewDetail,
 * with one student's own data on it: their answer, favourite flag, error count and notes.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for these fields.
 */
@Data
public class QuestionDetailRsp {

    /**
     * questionViewDetail对象
     */
    private QuestionViewDetail questionViewDetail;

    /**
     * 题目编号
     */
    private String questionNum;

    /**
     * 题序
     */
    private Integer seq;

    /**
     * 是否收藏
     */
    private Integer isCollect;

    /**
     * 用户答案
     */
    private String userAnswer;

    /**
     * 准确性
     */
    private String accuracy;

    /**
     * 错题次数
     */
    private Integer errorCount;

    /**
     * 学生备注
     */
    private String stuExplanation;

    /**
     * 备注图片地址
     */
    private String picUrls;
}
