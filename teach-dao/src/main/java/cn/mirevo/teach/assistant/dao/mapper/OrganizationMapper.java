package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.dto.OrgModParams;
import cn.mirevo.teach.assistant.dao.dto.OrgQueryParams;
import cn.mirevo.teach.assistant.dao.entity.Organization;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for ta_organization rows (the department tree of each business customer).
 */
public interface OrganizationMapper extends BaseMapper<Organization> {

    /**
     * Organizations of a biz among the ids, optionally filtered by name and paged by pageDto.
     */
    List<Organization> queryOrgByIds(@Param("params") OrgQueryParams params);

    /**
     * Count counterpart of queryOrgByIds, without paging.
     */
    Integer queryOrgCountByIds(@Param("params") OrgQueryParams params);

    /**
     * Every organization of a biz.
     */
    List<Organization> selectByBizId(@Param("bizId") Long bizId);

    /**
     * Bound as params, so the mapped SQL reaches its fields through that prefix, not by bare name.
     */
    void updateOrgNameAndPid(@Param("params") OrgModParams params);

    /**
     * Shares its name with KnowledgePointMapper.deleteByIds but not its statement, since each
     * mapper has its own namespace.
     */
    void deleteByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /**
     * The root (pid 0) of a biz.
     */
    Organization queryRootNode(@Param("bizId") Long bizId);

    /**
     * The root of a biz with this name.
     */
    Organization selectRoot(@Param("bizId") Long bizId, @Param("name") String name);

    /**
     * Children of pid with this name.
     */
    List<Organization> selectByPidAndOrgName(@Param("pid") Long pid, @Param("name") String name);

    /**
     * Maps organization id to name for the given ids.
     */
    @MapF2F
    Map<Long, String> selectIdAndNameByIds(@Param("ids") Collection<Long> ids);
}
