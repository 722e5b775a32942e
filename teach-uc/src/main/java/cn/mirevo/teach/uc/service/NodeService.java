/*
 * Contract for per-business organization trees: a map of node id to Node, the posterity ids of one
 * or many nodes, and clearing a business's cached tree.
 */
package cn.mirevo.teach.uc.service;

import com.kuaike.common.dto.resp.Node;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface NodeService {
    Map<Long, Node> getNodeMap(Long bizId);

    Set<Long> getPosterityIds(Long nodeId, Long bizId);

    Set<Long> getPosterityIds(Collection<Long> nodeIds, Long bizId);

    void clearCache(Long bizId);
}
