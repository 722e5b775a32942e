package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.UserKnowQueryParams;
import cn.mirevo.teach.assistant.dao.dto.UserKnowResultDto;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 学员知识点统计 mapper
 */
public interface UserKnowledgeStaticMapper extends BaseMapper<UserKnowledgeStatic> {

    /**
     * Inserts each row, or updates the row with the same class, class exam, user and knowledge.
     */
    void batchInsert(@Param("list") Collection<UserKnowledgeStatic> list);

    /**
     * Rows of one student in a biz.
     */
    List<UserKnowledgeStatic> queryStaticByUserId(@Param("bizId") Long bizId, @Param("userId") Long userId);

    /**
     * Batch counterpart of queryStaticByUserId; an empty list, not null, comes back when no user
     * has rows.
     */
    List<UserKnowledgeStatic> queryStaticByUserIdList(@Param("bizId") Long bizId, @Param("userIds") Collection<Long> userIds);

    /**
     * Counts summed per user and knowledge point.
     */
    List<UserKnowResultDto> countByParams(UserKnowQueryParams params);
}
