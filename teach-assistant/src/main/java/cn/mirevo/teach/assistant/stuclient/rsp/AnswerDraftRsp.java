/*
 * Pairs an exam number with its saved draft answers, grouped into parts.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import cn.mirevo.teach.assistant.stuclient.dto.AnswerDraftPart;

import lombok.Data;

import java.util.List;

@Data
public class AnswerDraftRsp {

    private String examNum;
    private List<AnswerDraftPart> answerDraft;
}
