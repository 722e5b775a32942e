package cn.mirevo.teach.common.service;

import java.util.Set;

/**
 * 当前登录用户的管理范围
 */
public interface UserRoleCommonService {

    /**
     * 当前用户可管理的机构节点id
     */
    Set<Long> getManageNodeIds();

    /**
     * 当前用户可管理的用户id
     */
    Set<Long> getManageUserIds();
}
