/*
 * Response tree node for knowledge points; nums and names run in parallel as paths from the root,
 * and children nests further nodes of the same type.
 */
package cn.mirevo.teach.assistant.knowledge.resp;

import java.util.List;

import lombok.Data;

/**
 * 知识点树节点
 */
@Data
public class KnowledgeListResp {
    /** 知识点编号 **/
    private String num;
    /** 从根节点到本节点的编号路径 **/
    private List<String> nums;
    /** 知识点名称 **/
    private String name;
    /** 从根节点到本节点的名称路径 **/
    private List<String> names;
    /** 上级知识点编号 **/
    private String pid;
    private Integer level;
    /** 题目数 **/
    private Integer questionCount;
    /** 正确率 **/
    private String rightRate;

    private List<KnowledgeListResp> children;
}
