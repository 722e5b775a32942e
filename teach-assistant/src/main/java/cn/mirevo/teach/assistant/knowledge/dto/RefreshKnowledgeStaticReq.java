/*
 * Lombok data request holding bizId, a bizIds list, an isAllBiz integer and an optional
 * classExamIds filter.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import java.util.List;

import lombok.Data;

@Data
public class RefreshKnowledgeStaticReq {

    private Long bizId;

    private List<Long> bizIds;

    private Integer isAllBiz;


    /**为空代表全部试卷，不空代表筛选出来的试卷*/
    private List<Long> classExamIds;
}
