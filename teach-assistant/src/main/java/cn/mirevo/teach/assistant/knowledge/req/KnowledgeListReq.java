package cn.mirevo.teach.assistant.knowledge.req;

import java.util.List;

import lombok.Data;

/**
 * 知识点树查询, 各条件均可为空
 */
@Data
public class KnowledgeListReq {
    /** 知识点名称 **/
    private String name;
    /** 知识点编号, 查询该节点及其后代 **/
    private String num;
    /** 知识点id列表 **/
    private List<Long> ids;
    /** 是否带题目统计数据, 1为是 **/
    private Integer isIncludeStatic;
}
