/*
 * Carries the filters for a paged knowledge-point selection query: business line, knowledge,
 * source type and source exam filters, several exclusion lists, and paging. Callers run validate()
 * before using it.
 */
package cn.mirevo.teach.assistant.knowledge.req;

import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamStrPair;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc KnowledgeSelectorReq
 */
@Data
public class KnowledgeSelectorReq {
    /** 业务线号 **/
    private Long bizId;
    /** 知识点编号列表 **/
    private List<String> knowledgeNums;
    /** 来源类型列表 多选 **/
    private List<Integer> sourceTypes;
    /** 来源考试编号列表 **/
    private List<String> sourceExamNums;
    /** 需要排除的考试编号列表 **/
    private List<String> excludeExamNums;
    /** 需要排除的用量编号列表 **/
    private List<String> excludeUsageNums;
    /** 需要排除的试题编号列表 **/
    private List<String> excludeQuestionNums;
    /** 需要排除的知识点与来源考试组合 **/
    private List<KnowledgeSourceExamStrPair> excludeKnowledgeSourceExamList;

    /** 分页参数 **/
    private PageDto pageDto;

    /**
     * Checks only bizId and the exclusion pairs; every other list may be null or empty.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId can not be null");
        // A null or empty pair list skips the loop, and an exception from any pair's own validate
        // ends the loop at that pair.
        if (CollectionUtils.isNotEmpty(excludeKnowledgeSourceExamList)) {
            for (KnowledgeSourceExamStrPair knowledgeSourceExamStrPair : excludeKnowledgeSourceExamList) {
                knowledgeSourceExamStrPair.validate();
            }
        }
    }
}
