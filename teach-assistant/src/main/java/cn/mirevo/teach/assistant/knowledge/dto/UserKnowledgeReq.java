/*
 * Request of id filters. validate requires bizId, then replaces every id collection with a copy
 * stripped of null and zero entries. Null or empty collections stay as they are.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import lombok.Data;

@Data
public class UserKnowledgeReq {
    private Long bizId;
    private Collection<Long> classIds;
    private Collection<Long> examIds;
    private Collection<Long> classExamIds;
    private Collection<Long> userIds;
    private Collection<Long> knowledgeIds;
    private Collection<Long> qIds;
    private Collection<Long> questionIds;

    /**
     * Call this before reading the collections, because the setters store them unfiltered. A null
     * bizId throws IllegalArgumentException before any collection is changed.
     */
    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        classIds = filterNullValue(classIds);
        examIds = filterNullValue(examIds);
        classExamIds = filterNullValue(classExamIds);
        userIds = filterNullValue(userIds);
        classExamIds = filterNullValue(classExamIds);
        knowledgeIds = filterNullValue(knowledgeIds);
        qIds = filterNullValue(qIds);
        questionIds= filterNullValue(questionIds);
    }

    /**
     * Example: [3, null, 0, 5] becomes a new List [3, 5]. An input holding only zeros yields an
     * empty list, not null.
     */
    private Collection<Long> filterNullValue(Collection<Long> list) {
        if(CollectionUtils.isNotEmpty(list)){
            list = list.stream().filter(Objects::nonNull)
                    .filter(item -> !Objects.equals(item, 0L))
                    .collect(Collectors.toList());
        }
        return list;
    }
}
