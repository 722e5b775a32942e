/*
 * Holds a knowledge number and a source exam number as strings. validate throws
 * IllegalArgumentException when either one is null, empty or whitespace-only.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * knowledgeSourceExam的联合唯一索引 <知识点Id, 来源Id>
 */
@Data
public class KnowledgeSourceExamStrPair {
    private String knowledgeNum;
    private String sourceExamNum;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(knowledgeNum), "knowledgeNum is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(sourceExamNum), "sourceExamNum is null or empty");
    }
}
