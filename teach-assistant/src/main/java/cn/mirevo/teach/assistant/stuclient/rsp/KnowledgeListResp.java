/*
 * One node of a knowledge tree, with its count and question numbers.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import lombok.Data;

import java.util.List;

@Data
public class KnowledgeListResp {

    private String knowledgeNum;

    private String knowledge;

    private Integer count;

    /**
     * Nested nodes reuse this class, so the tree can be any depth.
     */
    private List<KnowledgeListResp> children;

    private List<String> questionNums;
}
