/*
 * Adds three lists of excluded numbers to its parent; validate adds no checks, so these lists may
 * be null.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import java.util.List;

import lombok.Data;

@Data
public class KnowledgeSourceExamStatisticItem extends KnowledgeSourceExamStrPair {
    private List<String> excludeExamNums;

    private List<String> excludeUsageNums;

    private List<String> excludeQuestionNums;

    @Override
    public void validate() {
        super.validate();
    }
}
