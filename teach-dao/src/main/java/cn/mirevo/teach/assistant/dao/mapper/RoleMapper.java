package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.dto.RoleQueryParams;
import cn.mirevo.teach.assistant.dao.entity.Role;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for ta_role rows.
 */
public interface RoleMapper extends BaseMapper<Role> {

    /**
     * Maps role id to name for the given ids.
     */
    @MapF2F
    Map<Long, String> selectIdAndNameByIds(@Param("ids") Collection<Long> ids);

    /**
     * Roles of a biz among the ids.
     */
    List<Role> queryList(@Param("params") RoleQueryParams params);
}
