/*
 * Request with a required bizId plus optional knowledge, exam and question filters and paging;
 * validate checks bizId, then every listed exclusion pair.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

@Data
public class GroupByKnowledgeAndSourceExamReq {
    private Long bizId;
    private Collection<Long> knowledgeIds;
    private Collection<Long> sourceExamIds;
    private Collection<Long> excludeQuestionIds;
    private Collection<KnowledgeSourceExamPair> excludeKnowledgeSourceExamList;
    private PageDto pageDto;

    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        // A null or empty exclusion list is skipped, so only bizId is mandatory; each pair that is
        // present must carry both ids.
        if(CollectionUtils.isNotEmpty(excludeKnowledgeSourceExamList)){
            for(KnowledgeSourceExamPair knowledgeSourceExamPair : excludeKnowledgeSourceExamList){
                knowledgeSourceExamPair.validate();
            }
        }
    }
}
