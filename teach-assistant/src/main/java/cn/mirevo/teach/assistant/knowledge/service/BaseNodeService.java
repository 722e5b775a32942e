/*
 * Declares lookups over a per-business node tree cached under a caller-supplied key: the node map
 * by id, the descendant ids of one or many nodes, the ancestor chain of a node, and clearing that
 * cache.
 */
package cn.mirevo.teach.assistant.knowledge.service;

import com.kuaike.common.dto.resp.Node;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BaseNodeService {

    Map<Long, Node> getNodeMap(Long bizId,String cacheKey);

    Set<Long> getPosterityIds(Long nodeId,Long bizId,String cacheKey);

    Set<Long> getPosterityIds(Collection<Long> nodeIds,Long bizId,String cacheKey);
    /**
     * 清空组织架构缓存
     *
     * @param bizId 业务Id
     */
    void clearCache(Long bizId,String cacheKey);

    /**
     * 根据业务Id和列表id获取其所有上级Id
     * 根据biz和底级Id获取一条组织架构的完整链路上的所有组织架构id
     *
     * @param bizId  bizId
     * @param nodeId 当前节点Id
     * @return list
     */
    List<Long> getParentNodeIdsByBizIdAndNodeId(Long bizId, Long nodeId,String cacheKey);
}
