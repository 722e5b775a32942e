/*
 * Request for a single knowledge point and a single source exam; validate requires bizId,
 * knowledgeId and sourceExamId, in that order.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;

import lombok.Data;

@Data
public class KnowledgeSourceExamReq {
    private Long bizId;
    private Long knowledgeId;
    private Long sourceExamId;
    /**
     * questionType, difficultyType and excludeQuestionIds are not checked by validate and may be
     * null.
     */
    private Integer questionType;
    private Integer difficultyType;
    private Collection<Long> excludeQuestionIds;

    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        Preconditions.checkArgument(Objects.nonNull(knowledgeId), "knowledgeId is null");
        Preconditions.checkArgument(Objects.nonNull(sourceExamId), "sourceExamId is null");
    }
}
