package cn.mirevo.teach.uc.dto.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 组织架构树的节点
 */
@Data
public class OrgWithNum implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long pid;
    private String name;
    private String symbol;

    /**
     * 当前用户不可管理时为 true
     */
    private Boolean disabled;

    /**
     * Each tree build replaces this with a new list, so children from an earlier build are
     * dropped.
     */
    private List<OrgWithNum> children;

    /**
     * Trees of a whole business: the roots are the nodes with pid 0 (or none), and a node whose
     * parent is missing from the list.
     */
    public static List<OrgWithNum> buildNodeTrees(List<OrgWithNum> nodes) {
        Map<Long, OrgWithNum> nodeMap = link(nodes);
        List<OrgWithNum> roots = new ArrayList<>();
        // Roots come out in first-seen list order, because link returns a LinkedHashMap.
        for (OrgWithNum node : nodeMap.values()) {
            if (node.getPid() == null || node.getPid() == 0L || !nodeMap.containsKey(node.getPid())) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * Trees of part of a business: every node whose parent is not in the list is a root.
     */
    public static List<OrgWithNum> buildPartOrgNodeTrees(List<OrgWithNum> nodes) {
        Map<Long, OrgWithNum> nodeMap = link(nodes);
        List<OrgWithNum> roots = new ArrayList<>();
        for (OrgWithNum node : nodeMap.values()) {
            // A node that lists itself as its parent counts as a root here.
            OrgWithNum parent = node.getPid() == null ? null : nodeMap.get(node.getPid());
            if (parent == null || parent == node) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * Maps the nodes by id, in list order, and adds each to its parent's children.
     */
    private static Map<Long, OrgWithNum> link(List<OrgWithNum> nodes) {
        Map<Long, OrgWithNum> nodeMap = new LinkedHashMap<>();
        for (OrgWithNum node : nodes) {
            node.setChildren(new ArrayList<>());
            // A repeated id keeps the last node, which stays in the first one's position. The
            // earlier node is neither linked nor returned.
            nodeMap.put(node.getId(), node);
        }
        // Linking is a second pass, so a child listed before its parent still finds it.
        for (OrgWithNum node : nodeMap.values()) {
            OrgWithNum parent = node.getPid() == null ? null : nodeMap.get(node.getPid());
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            }
        }
        return nodeMap;
    }
}
