/*
 * Request body with a question number, the student's explanation text, and picture URLs held
 * together in one string.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

@Data
public class QuestionExplanationModReq {

    /**
     * 题目编号
     */
    private String questionNum;

    /**
     * 解析内容
     */
    private String stuExplanation;

    /**
     * 解析图片
     */
    private String picUrls;
}
