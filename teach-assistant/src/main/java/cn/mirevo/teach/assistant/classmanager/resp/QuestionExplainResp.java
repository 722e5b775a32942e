/*
 * Carries one question's answer, student explanation and picture URLs, keyed by num and seq.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import lombok.Data;

@Data
public class QuestionExplainResp {
    private String num;
    private Integer seq;

    private String answer;
    private String stuExplanation;
    private String picUrls;
}
