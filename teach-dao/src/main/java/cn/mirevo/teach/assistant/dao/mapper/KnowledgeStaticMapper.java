package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.KnowQueryParams;
import cn.mirevo.teach.assistant.dao.dto.KnowledgeResultDto;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 知识点题目统计 mapper
 */
public interface KnowledgeStaticMapper extends BaseMapper<KnowledgeStatic> {

    /**
     * Inserts each row, or updates the row with the same knowledge, question and class exam.
     */
    void batchInsert(@Param("list") Collection<KnowledgeStatic> list);

    /**
     * Writes finishCount and wrongCount onto the stored row with the same knowledge, question and
     * class exam as each listed row.
     */
    void batchUpdate(@Param("list") Collection<KnowledgeStatic> list);

    /**
     * Deletes the rows of a biz whose knowledge id and question id are both in the given sets.
     */
    void batchDelete(@Param("bizId") Long bizId, @Param("knowledgeIds") Collection<Long> knowledgeIds,
                     @Param("questionIds") Collection<Long> questionIds);

    /**
     * Takes no knowledge ids, so unlike batchDelete it cannot be narrowed to particular points.
     */
    void deleteByQuestionId(@Param("bizId") Long bizId, @Param("questionIds") Collection<Long> questionIds);

    List<KnowledgeStatic> queryListByClassExamIds(@Param("bizId") Long bizId, @Param("classExamIds") Collection<Long> classExamIds);

    /**
     * Boxed, so a null from the statement stays null; unboxing it in a caller would throw.
     */
    Integer countListByBizId(@Param("bizId") Long bizId);

    /**
     * limit and offset page through the rows of one biz.
     */
    List<KnowledgeStatic> queryListByBizId(@Param("bizId") Long bizId, @Param("limit") Integer limit, @Param("offset") Integer offset);

    Integer countByKnowledgeIds(@Param("bizId") Long bizId, @Param("knowledgeIds") Collection<Long> knowledgeIds);

    /**
     * One row per knowledge and question; a null classExamId means every class exam.
     */
    List<KnowledgeResultDto> queryListByKnowledgeIds(@Param("bizId") Long bizId, @Param("classExamId") Long classExamId,
                                                     @Param("knowledgeIds") Collection<Long> knowledgeIds);

    List<KnowledgeResultDto> queryListByParams(KnowQueryParams params);

    /**
     * Count counterpart of queryListByParams with the same parameter object.
     */
    Integer countListByParams(KnowQueryParams params);
}
