package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.dto.KnowQueryParams;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 知识点 mapper
 */
public interface KnowledgePointMapper extends BaseMapper<KnowledgePoint> {

    /**
     * Null when no point has this num; more than one match makes MyBatis throw.
     */
    KnowledgePoint selectByNum(@Param("num") String num);

    KnowledgePoint queryByNum(@Param("num") String num);

    /**
     * Boxed, so a missing num comes back as null instead of failing on unboxing.
     */
    Long selectIdByNum(@Param("num") String num);

    /**
     * The point of a biz with this name under pid, at most one.
     */
    KnowledgePoint selectByPidAndName(@Param("bizId") Long bizId, @Param("pid") Long pid, @Param("name") String name);

    List<KnowledgePoint> selectByParams(KnowQueryParams params);

    /**
     * Every knowledge point of a biz.
     */
    List<KnowledgePoint> findAll(@Param("bizId") Long bizId);

    List<KnowledgePoint> queryByBizIdAndPid(@Param("bizId") Long bizId, @Param("pid") Long pid);

    List<KnowledgePoint> queryChildPointByPid(@Param("bizId") Long bizId, @Param("pid") Long pid);

    List<KnowledgePoint> queryListByIds(@Param("ids") Collection<Long> ids);

    /**
     * Maps knowledge num to id; unknown nums are absent.
     */
    @MapF2F
    Map<String, Long> queryByNums(@Param("nums") Collection<String> nums);

    /**
     * Maps knowledge id to num; unknown ids are absent.
     */
    @MapF2F
    Map<Long, String> getNumByIds(@Param("ids") Collection<Long> ids);

    void deleteByIds(@Param("ids") Collection<Long> ids);
}
