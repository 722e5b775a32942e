/*
 * Works out which departments and which users the logged-in user may manage. Both public methods
 * start from currentUser, which reads the login from LoginUtils and requires a user and a business
 * id. getManageNodeIds collects the user's own department plus each department assigned by the
 * user's roles, then widens them through NodeService.getPosterityIds. getManageUserIds adds the
 * users in those departments to the caller's own id. Nothing is cached, so each call queries the
 * mappers again.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.entity.UserRole;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserRoleMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.service.UserRoleCommonService;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.uc.service.NodeService;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 当前登录用户的管理范围：用户所在部门与其角色分配的管理部门，及这些部门的全部下级部门；
 * 可管理的用户为这些部门下的用户和用户本人
 */
@Service
public class UserRoleCommonServiceImpl implements UserRoleCommonService {

    private static final Logger log = LoggerFactory.getLogger(UserRoleCommonServiceImpl.class);

    @Resource
    private UserMapper userMapper;
    @Resource
    private UserRoleMapper userRoleMapper;
    @Resource
    private NodeService nodeService;

    @Override
    public Set<Long> getManageNodeIds() {
        return getManageNodeIds(currentUser());
    }

    @Override
    public Set<Long> getManageUserIds() {
        CurrentUserInfo currentUser = currentUser();
        Set<Long> manageUserIds = new HashSet<>();
        // The caller's own id goes in first, so the result is never empty, even with no managed
        // department.
        manageUserIds.add(currentUser.getId());
        Set<Long> manageNodeIds = getManageNodeIds(currentUser);
        // With no managed departments, the user query is skipped and only the caller's own id is
        // returned.
        if (CollectionUtils.isNotEmpty(manageNodeIds)) {
            Set<Long> userIds = userMapper.queryUserIdsByNodeIds(manageNodeIds);
            if (CollectionUtils.isNotEmpty(userIds)) {
                manageUserIds.addAll(userIds);
            }
        }
        log.info("getManageUserIds,userId:{}, manageUserIds:{}", currentUser.getId(), manageUserIds);
        return manageUserIds;
    }

    private CurrentUserInfo currentUser() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Throws IllegalArgumentException when no user is logged in or the login lacks a business
        // id; both public methods pass through here first.
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前登录用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUser.getBizId()), "当前登录用户所属商户信息不能空");
        return currentUser;
    }

    /**
     * The user's own department counts as managed, as in UcOrgServiceImpl.list; the result is a new
     * mutable set.
     */
    private Set<Long> getManageNodeIds(CurrentUserInfo currentUser) {
        Set<Long> nodeIds = new HashSet<>();
        // A missing user row, or one without a department, adds nothing here; the roles below can
        // still grant departments.
        User user = userMapper.selectById(currentUser.getId());
        if (Objects.nonNull(user) && Objects.nonNull(user.getNodeId())) {
            nodeIds.add(user.getNodeId());
        }
        // Passes a one-element list because the role lookup takes a collection of user ids.
        List<UserRole> userRoles = userRoleMapper.selectByUserIds(Collections.singletonList(currentUser.getId()));
        if (CollectionUtils.isNotEmpty(userRoles)) {
            for (UserRole userRole : userRoles) {
                // Roles without a managed department are skipped, so no null id goes into the set
                // passed to getPosterityIds.
                if (Objects.nonNull(userRole.getManageNodeId())) {
                    nodeIds.add(userRole.getManageNodeId());
                }
            }
        }
        // The tree of the user's business gives each node with its descendants, and drops ids
        // that are not (or no longer) in it.
        Set<Long> manageNodeIds = new HashSet<>(nodeService.getPosterityIds(nodeIds, currentUser.getBizId()));
        log.info("getManageNodeIds,userId:{}, bizId:{}, manageNodeIds:{}", currentUser.getId(),
                currentUser.getBizId(), manageNodeIds);
        return manageNodeIds;
    }
}
