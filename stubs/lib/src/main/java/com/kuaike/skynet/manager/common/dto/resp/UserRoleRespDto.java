/*
 * Stand-in for the skynet permission system's DTO of a user's role and the nodes it manages.
 */
package com.kuaike.skynet.manager.common.dto.resp;

import com.kuaike.common.dto.resp.Node;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class UserRoleRespDto implements Serializable {
    private Long roleId;
    private String roleName;
    /** 角色管理的节点 */
    private List<Node> manageNodeList;
    private Set<Long> manageNodeIdSet;
}
