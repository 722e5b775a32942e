/*
 * Request carrying the submitted answers for one exam, identified by its exam number; validate()
 * must pass before the answers are used.
 */
package cn.mirevo.teach.assistant.answer.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AnswerReq implements Serializable {

    private String examNum;
    private String examResultNum;

    private List<AnswerItemDto> answerList;

    /**
     * Guava Preconditions throws IllegalArgumentException on a blank examNum or a null or empty
     * answerList; then each item checks itself, and the first failing item ends the loop.
     * examResultNum is not checked.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examNum), "examNum is null or empty");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(answerList), "answerList is empty");

        if (CollectionUtils.isNotEmpty(answerList)) {
            for (AnswerItemDto answerItemDto : answerList) {
                answerItemDto.validate();
            }
        }
    }
}
