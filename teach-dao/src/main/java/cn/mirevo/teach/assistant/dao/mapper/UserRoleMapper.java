package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.UserRole;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for ta_user_role rows.
 */
public interface UserRoleMapper extends BaseMapper<UserRole> {

    /**
     * Live rows (is_deleted = 0) of the given users.
     */
    List<UserRole> selectByUserIds(@Param("userIds") Collection<Long> userIds);

    /**
     * Deletes every row of the user.
     */
    void deleteByUserId(@Param("userId") Long userId);

    /**
     * Named insertBatch, unlike the batchInsert of other mappers; statement names follow these
     * method names.
     */
    void insertBatch(@Param("list") Collection<UserRole> list);
}
