/*
 * Serializable knowledge tree node: pid points to the parent id, ids and names give the full path
 * from the root, and children repeats the structure one level down.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 知识点树节点(带id), 含该节点及其后代的题目和作答统计; 也缓存在redis中
 */
@Data
public class KnowledgeItemDto implements Serializable {
    private Long id;

    private String name;

    private Long pid;

    private Integer level;

    /**
     * 从根节点到本节点的id路径
     */
    private List<Long> ids;

    /**
     * 从根节点到本节点的名称路径
     */
    private List<String> names;

    // 相关题目ID
    private Set<Long> questionIds;

    // 累计完成次数
    private Integer finishCount;

    // 累计错题次数
    private Integer wrongCount;

    private List<KnowledgeItemDto> children;
}
