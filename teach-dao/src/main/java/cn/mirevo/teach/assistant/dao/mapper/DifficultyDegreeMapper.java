package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.DifficultyDegree;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

/**
 * Holds the difficulty-degree settings, one row per biz.
 */
public interface DifficultyDegreeMapper extends BaseMapper<DifficultyDegree> {
    
    /**
     * 根据企业id查询
     * @param bizId
     * @return
     */
    DifficultyDegree queryByBizId(@Param("bizId") Long bizId);

    /**
     * 更新难度系数配置相关字段
     * @param id
     * @param leastAnswerCount
     * @param minRightCount
     * @param maxRightCount
     * @param userId
     */
    void updateDegree(@Param("id") Long id, @Param("leastAnswerCount") Integer leastAnswerCount, @Param("minRightCount") Integer minRightCount, @Param("maxRightCount") Integer maxRightCount, @Param("userId") Long userId);
}
