/*
 * Tallies from re-answering error-book questions, plus which question numbers came out right.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import lombok.Data;

import java.util.Set;

@Data
public class ErrorBookReanswerResp {


    private Integer totalCount;

    private Integer answerCount;

    private Integer errorCount;

    private Integer rightCount;

    /**
     * A Set, so each question number appears at most once.
     */
    private Set<String> rightQuestionNums;
}
