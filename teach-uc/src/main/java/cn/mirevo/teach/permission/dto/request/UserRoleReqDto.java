/*
 * Carries a user's role assignments, mapping each role id to the departments it manages. Validate
 * checks the request, and to expands the map into one UserRole entity per role and department,
 * stamped with operator and biz.
 */
package cn.mirevo.teach.permission.dto.request;

import cn.mirevo.teach.assistant.dao.entity.UserRole;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 用户角色请求：设置用户的角色及每个角色管理的部门，或查询用户的角色
 */
@Data
public class UserRoleReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户id
     */
    private Long userId;

    /**
     * 角色id => 该角色管理的部门id（可为空）
     */
    private Map<Long, Set<Long>> roleManageNodeIds;

    /**
     * A null or empty role map passes, and to then returns an empty list.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(userId), "用户id不能为空");
        if (MapUtils.isNotEmpty(roleManageNodeIds)) {
            // Each key becomes a row's roleId, so a null key is refused here rather than producing
            // a row without a role.
            Preconditions.checkArgument(!roleManageNodeIds.containsKey(null), "角色id不能为空");
        }
    }

    /**
     * One row per role and managed department; a role without departments gives one row with no
     * department.
     */
    public List<UserRole> to(Long operatorId, Long bizId) {
        // For example, {5: {}, 6: {10, 11}} yields three rows, (5, null), (6, 10) and (6, 11), in
        // the map's own iteration order.
        List<UserRole> userRoles = Lists.newArrayList();
        if (MapUtils.isEmpty(roleManageNodeIds)) {
            return userRoles;
        }
        for (Map.Entry<Long, Set<Long>> entry : roleManageNodeIds.entrySet()) {
            // A null or empty set still keeps the role, as a single row with a null manageNodeId.
            if (CollectionUtils.isEmpty(entry.getValue())) {
                userRoles.add(newUserRole(entry.getKey(), null, operatorId, bizId));
                continue;
            }
            for (Long nodeId : entry.getValue()) {
                userRoles.add(newUserRole(entry.getKey(), nodeId, operatorId, bizId));
            }
        }
        return userRoles;
    }

    /**
     * UserId comes from this request, so it must be set before to is called. IsDeleted 0 creates
     * the row as live, the state selectByUserIds reads.
     */
    private UserRole newUserRole(Long roleId, Long manageNodeId, Long operatorId, Long bizId) {
        UserRole userRole = new UserRole();
        userRole.setBizId(bizId);
        userRole.setUserId(userId);
        userRole.setRoleId(roleId);
        userRole.setManageNodeId(manageNodeId);
        userRole.setCreatorId(operatorId);
        userRole.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return userRole;
    }
}
