/*
 * Request body that carries a list of answer items; validate rejects a submission that contains no
 * answers.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import cn.mirevo.teach.assistant.stuclient.dto.AnswerQuestionItem;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class ErrorBookReanswerReq {

    /**
     * 答题列表
     */
    private List<AnswerQuestionItem> answerList;

    /**
     * Throws IllegalArgumentException with the message when answerList is null or has no elements,
     * since CollectionUtils.isNotEmpty is false in both cases.
     */
    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(answerList), "提交答案不能为空");
    }
}
