package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.QuestionSourceParams;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 题源 mapper
 */
public interface QuestionSourceMapper extends BaseMapper<QuestionSource> {

    /**
     * Null when no source has this num; more than one match makes MyBatis throw.
     */
    QuestionSource queryByNum(@Param("num") String num);

    /**
     * An empty list, not null, when none of the nums match, as MyBatis does for list results.
     */
    List<QuestionSource> queryByNums(@Param("nums") Collection<String> nums);

    /**
     * The source of a biz with this name and type, at most one.
     */
    QuestionSource queryByParam(@Param("bizId") Long bizId, @Param("name") String name, @Param("type") Integer type);

    /**
     * Null filters are ignored; pageDto pages the result when given.
     */
    List<QuestionSource> queryByTypeAndName(@Param("bizId") Long bizId, @Param("type") Integer type,
                                            @Param("name") String name, @Param("enabled") Integer enabled,
                                            @Param("pageDto") PageDto pageDto);

    /**
     * Count counterpart of queryByTypeAndName with the same filters.
     */
    Integer getCountByTypeAndName(@Param("bizId") Long bizId, @Param("type") Integer type,
                                  @Param("name") String name, @Param("enabled") Integer enabled);

    /**
     * Sources of the biz matching any of the (sourceName, sourceType) pairs of dtoList.
     */
    List<QuestionSource> queryListByParam(QuestionSourceParams params);
}
