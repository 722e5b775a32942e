/*
 * Pair of a knowledge id and a source exam id.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

@Data
public class KnowledgeSourceExamPair {
    private Long knowledgeId;
    private Long sourceExamId;

    /**
     * Throws IllegalArgumentException if either id is null, checking knowledgeId first.
     */
    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(knowledgeId), "knowledgeId is null");
        Preconditions.checkArgument(Objects.nonNull(sourceExamId), "sourceExamId is null");
    }
}
