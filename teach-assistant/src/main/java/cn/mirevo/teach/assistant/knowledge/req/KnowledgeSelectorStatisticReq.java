/*
 * Request for knowledge-point statistics, holding a business line and the condition items to group
 * by; validate() requires at least one item.
 */
package cn.mirevo.teach.assistant.knowledge.req;

import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamStatisticItem;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc KnowledgeSelectorStatisticReq
 */
@Data
public class KnowledgeSelectorStatisticReq {
    /** 业务线号 **/
    private Long bizId;
    /** 知识点列表查询组合维度 **/
    private List<KnowledgeSourceExamStatisticItem> conditionList;

    public void validate() {
        // bizId is not checked here; a null or empty list throws IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(conditionList), "conditionList is null or empty");
    }
}
