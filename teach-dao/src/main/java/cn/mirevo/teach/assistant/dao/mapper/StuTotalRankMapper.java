package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * queryRankBy returns a single row, so a biz must hold at most one row per user or MyBatis throws.
 */
public interface StuTotalRankMapper extends BaseMapper<StuTotalRank> {

    /**
     * Rows already stored are updated through batchUpdate, which matches by id.
     */
    void batchInsert(@Param("list") Collection<StuTotalRank> list);

    /**
     * Writes finish count, rank and update time of each listed row, matched by id.
     */
    void batchUpdate(@Param("list") Collection<StuTotalRank> list);

    List<StuTotalRank> queryListByUserIds(@Param("bizId") Long bizId, @Param("userIds") Collection<Long> userIds);

    /**
     * Boxed, so a null from the statement stays null; unboxing it in a caller would throw.
     */
    Integer countListByBizId(@Param("bizId") Long bizId);

    /**
     * limit and offset page through the rows of one biz in id order.
     */
    List<StuTotalRank> queryListByBizId(@Param("bizId") Long bizId, @Param("limit") Integer limit,
                                        @Param("offset") Integer offset);

    /**
     * The rank row of one student, or null when the student has none.
     */
    StuTotalRank queryRankBy(@Param("bizId") Long bizId, @Param("userId") Long userId);
}
