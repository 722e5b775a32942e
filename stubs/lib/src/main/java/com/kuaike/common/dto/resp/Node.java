package com.kuaike.common.dto.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Stand-in for the maker's common library: a node of a tree (organisation, knowledge, usage)
 * with its children, and the helpers that build and walk a tree held as a map by id.
 */
@Data
public class Node implements Serializable {
    private Long id;
    private Long pid;
    private String name;
    private Integer level;
    /** names from the root down to this node, joined by "-" */
    private String fullName;
    private List<Node> children;

    /**
     * Maps every node by id and links each to its parent's children; a node whose parent is not
     * in the list is a root. Full names are set from the root down.
     */
    public static Map<Long, Node> buildNodeMap(List<Node> nodes) {
        Map<Long, Node> map = new HashMap<>();
        for (Node node : nodes) {
            node.setChildren(new ArrayList<>());
            map.put(node.getId(), node);
        }
        for (Node node : nodes) {
            Node parent = node.getPid() == null ? null : map.get(node.getPid());
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            }
        }
        for (Node node : nodes) {
            Node parent = node.getPid() == null ? null : map.get(node.getPid());
            if (parent == null || parent == node) {
                setFullNames(node, null);
            }
        }
        return map;
    }

    private static void setFullNames(Node node, String parentFullName) {
        node.setFullName(parentFullName == null ? node.getName() : parentFullName + "-" + node.getName());
        for (Node child : node.getChildren()) {
            setFullNames(child, node.getFullName());
        }
    }

    /** The node and all below it; empty when the id is not in the map. */
    public static Set<Long> getPosterityIds(Long nodeId, Map<Long, Node> nodeMap) {
        Set<Long> ids = new LinkedHashSet<>();
        Node node = nodeMap.get(nodeId);
        if (node != null) {
            collect(node, ids);
        }
        return ids;
    }

    private static void collect(Node node, Set<Long> ids) {
        if (ids.add(node.getId()) && node.getChildren() != null) {
            for (Node child : node.getChildren()) {
                collect(child, ids);
            }
        }
    }

    /** A copy of the node without its children, or null when the id is not in the map. */
    public static Node getNodeWithoutChildren(Long nodeId, Map<Long, Node> nodeMap) {
        Node node = nodeMap.get(nodeId);
        if (node == null) {
            return null;
        }
        Node copy = new Node();
        copy.setId(node.getId());
        copy.setPid(node.getPid());
        copy.setName(node.getName());
        copy.setLevel(node.getLevel());
        copy.setFullName(node.getFullName());
        return copy;
    }
}
