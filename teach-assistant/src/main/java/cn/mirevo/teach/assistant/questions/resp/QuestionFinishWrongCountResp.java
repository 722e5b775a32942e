/*
 * Lombok data holder reporting, per question id, how often it was done and done wrong, with a
 * difficulty value.
 */
package cn.mirevo.teach.assistant.questions.resp;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class QuestionFinishWrongCountResp {
    /**
     * 题目id
     */
    private Long questionId;
    /**
     * 做过数量
     */
    private Integer finishCount;
    /**
     * 做错数量
     */
    private Integer wrongCount;
    /**
     * 动态难度
     */
    private BigDecimal difficulty;
}
