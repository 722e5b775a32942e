package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.entity.StuRankLog;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Rank log rows, looked up by bizId and user ids.
 */
public interface StuRankLogMapper extends BaseMapper<StuRankLog> {

    /**
     * Void, so the inserted row count is not reported; clearRankLog, by contrast, returns its
     * delete count.
     */
    void batchInsert(@Param("list") Collection<StuRankLog> list);

    /**
     * Maps user id to the rank of that user's latest log row; users without a log row are absent.
     */
    @MapF2F
    Map<Long, Integer> queryRankByUserIds(@Param("bizId") Long bizId, @Param("userIds") Collection<Long> userIds);

    /**
     * Maps user id to the rank status of that user's latest log row; users without a log row are absent.
     */
    @MapF2F
    Map<Long, Integer> queryRankStatusByUserIds(@Param("bizId") Long bizId, @Param("userIds") Collection<Long> userIds);

    /**
     * Deletes log rows ranked before the date and returns how many went.
     */
    int clearRankLog(@Param("date") Date date);
}
