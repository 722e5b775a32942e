package cn.mirevo.teach.assistant.stuclient.rsp;

import java.util.List;

import lombok.Data;

/**
 * 知识点掌握情况表达
 *
 */
@Data
public class KnowledgeResp {

    /**
     * 分析的题目总数
     */
    private Integer questionCount;

    /**
     * 知识点列表
     */
    private List<KnowledgeListResp> knowledgeList;
}
