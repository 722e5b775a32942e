/*
 * MyBatis-Plus mapper for collect records keyed by business, user and question id. It supports a
 * single lookup, a batch lookup over question ids, and all records for a user.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.Collect;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CollectMapper extends BaseMapper<Collect> {

    /**
     * Returns a single Collect, so at most one row per business, user and question is expected.
     */
    Collect queryCollectBy(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("qId") Long qId);

    /**
     * The batch form of queryCollectBy. The question ids are bound as qIds.
     */
    List<Collect> queryCollectsBy(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("qIds") List<Long> qIds);

    List<Collect> queryCollect(@Param("bizId") Long bizId, @Param("userId") Long userId);
}
