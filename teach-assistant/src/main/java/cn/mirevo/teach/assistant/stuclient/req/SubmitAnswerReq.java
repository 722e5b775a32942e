/*
 * Carries one user's answers to the exam named by examNum, one entry per answered question.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import cn.mirevo.teach.assistant.stuclient.dto.AnswerDraftQuestion;

import lombok.Data;

import java.util.List;

@Data
public class SubmitAnswerReq {

    private String examNum;

    private String userId;

    private List<AnswerDraftQuestion> answerList;
}
