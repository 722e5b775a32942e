/*
 * Request naming a business, knowledge point and source exam for statistics, plus question IDs to
 * leave out.
 */
package cn.mirevo.teach.assistant.questions.dto;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;

import lombok.Data;

@Data
public class KnowledgeAndSourceExamStatisticReq {
    private Long bizId;
    private Long knowledgeId;
    private Long sourceExamId;
    private Collection<Long> excludeQuestionIds;
    /**
     * Throws IllegalArgumentException on the first null of the three IDs; excludeQuestionIds is
     * not checked.
     */
    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        Preconditions.checkArgument(Objects.nonNull(knowledgeId), "knowledgeId is null");
        Preconditions.checkArgument(Objects.nonNull(sourceExamId), "sourceExamId is null");
    }
}
