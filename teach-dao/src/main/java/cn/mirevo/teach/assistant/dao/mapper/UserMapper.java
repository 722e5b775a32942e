package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.dto.UserQueryParams;
import cn.mirevo.teach.assistant.dao.entity.User;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for ta_user rows. Unless a method says otherwise, deleted users (is_del = 1) are left out.
 */
public interface UserMapper extends BaseMapper<User> {

    /**
     * Single result: null when no row matches the id.
     */
    User queryUserById(@Param("id") Long id);

    /**
     * Users whose department is one of the given nodes.
     */
    List<User> queryUserByNodeIds(@Param("nodeIds") Collection<Long> nodeIds);

    /**
     * Returns a Set, so any id repeated by the statement collapses to one entry.
     */
    Set<Long> queryUserIdsByNodeIds(@Param("nodeIds") Collection<Long> nodeIds);

    /**
     * Same as selecting by ids, deleted users included (creators and updaters stay named).
     */
    List<User> queryUserByIdsIncludeDeleted(@Param("ids") Collection<Long> ids);

    /**
     * Use queryUserByIdsIncludeDeleted when deleted users must still resolve.
     */
    List<User> selectByIds(@Param("ids") Collection<Long> ids);

    /**
     * Removes the manage-node rows of every user role that points at this department.
     */
    void deleteUserRoleManageNodeByNodeId(@Param("nodeId") Long nodeId);

    /**
     * One page (offset, limit) of the users matching the filters; getCountByQueryParams counts
     * them all.
     */
    List<User> queryUserByQueryParams(@Param("params") UserQueryParams params);

    /**
     * Takes the same params object as queryUserByQueryParams but counts every match, not just one
     * page.
     */
    Integer getCountByQueryParams(@Param("params") UserQueryParams params);

    /**
     * The user whose login name (mobile) is this one.
     */
    User getUserInfoByLoginName(@Param("loginName") String loginName);

    /**
     * Soft delete, recording the operator.
     */
    void deleteUserByUserId(@Param("userId") Long userId, @Param("operatorId") Long operatorId);

    void updateUserPassword(@Param("bizId") Long bizId, @Param("userId") Long userId,
                            @Param("password") String password, @Param("operatorId") Long operatorId);

    void updateDisabled(@Param("userId") Long userId, @Param("disabled") Integer disabled);

    void updatePasswordErrorTimes(@Param("userId") Long userId, @Param("passwordErrorTimes") Integer passwordErrorTimes);

    /**
     * Moves the given users to one department.
     */
    void updateUserNodeByIds(@Param("userIds") Collection<Long> userIds, @Param("nodeId") Long nodeId,
                             @Param("operatorId") Long operatorId);

    /**
     * Ids of the users of a biz whose name or mobile contains the query.
     */
    Set<Long> getUserIdsByQuery(@Param("query") String query, @Param("bizId") Long bizId);

    /**
     * Maps user id to name for the given ids within a biz.
     */
    @MapF2F
    Map<Long, String> queryUserNamesBy(@Param("bizId") Long bizId, @Param("userIds") Collection<Long> userIds);
}
