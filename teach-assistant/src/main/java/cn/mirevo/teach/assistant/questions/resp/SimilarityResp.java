/*
 * Pairs a question number and digest with a nullable Double similarity score.
 */
package cn.mirevo.teach.assistant.questions.resp;

import lombok.Data;

@Data
public class SimilarityResp {

    private Double similarity;

    private String questionNum;

    private String questionDigist;
}
