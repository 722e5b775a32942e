package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 题目知识点关联 mapper
 */
public interface QuestionKnowledgeRelMapper extends BaseMapper<QuestionKnowledgeRel> {

    /**
     * Inserts all relations in one statement.
     */
    void batchInsert(@Param("list") Collection<QuestionKnowledgeRel> list);

    /**
     * Relations of the questions used in an exam.
     */
    List<QuestionKnowledgeRel> queryByExamId(@Param("examId") Long examId);

    /**
     * The collection is bound as qIds, not questionIds as in the neighbouring methods, and the
     * mapped SQL uses that name.
     */
    List<QuestionKnowledgeRel> queryByQids(@Param("bizId") Long bizId, @Param("qIds") Collection<Long> qIds);

    /**
     * Takes no bizId, unlike queryByQids, so its parameters do not limit it to one biz.
     */
    List<QuestionKnowledgeRel> queryByQuestionIds(@Param("questionIds") Collection<Long> questionIds);

    /**
     * Knowledge ids linked to the given questions.
     */
    Set<Long> queryIdByQuestionIds(@Param("questionIds") Collection<Long> questionIds);

    /**
     * Question ids linked to the given knowledge points within a biz.
     */
    Set<Long> queryQIdByKnowledgeIds(@Param("bizId") Long bizId, @Param("knowledgeIds") Collection<Long> knowledgeIds);
}
