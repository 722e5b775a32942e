/*
 * MyBatis-Plus mapper for the exam-to-question relation rows. It offers batch insert, reads and
 * deletes by exam, question number and id lists for a set of exams, two map-returning lookups, and
 * a filtered list with a matching count on ExamQuestionQueryParams.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.dto.ExamQuestionQueryParams;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface ExamQuestionsRelMapper extends BaseMapper<ExamQuestionsRel> {

    /**
     * The rows are bound under "list" for the batch insert statement.
     */
    void batchInsert(@Param("list") Collection<ExamQuestionsRel> insertItem);

    List<ExamQuestionsRel> queryByExamId(@Param("examId") Long examId);

    /**
     * Two projections over the same examIds input: one returns question numbers and the other,
     * below, returns question ids.
     */
    List<String> queryQuestionNumByExamIds(@Param("examIds") Collection<Long> examIds);

    List<Long> queryQuestionIdByExamIds(@Param("examIds") Collection<Long> examIds);

    /**
     * Scoped by both bizId and examId.
     */
    void deleteByExamId(@Param("bizId") Long bizId, @Param("examId") Long examId);

    /**
     * The question ids bind as "list". The declared result maps a Long key to an Integer value.
     */
    @MapF2F
    Map<Long, Integer> queryCountGroupByQuestionIds(@Param("list") Collection<Long> questionIdList);

    /**
     * The declared result maps an Integer key to a Long value for one exam within a business.
     */
    @MapF2F
    Map<Integer, Long> queryQuestionIdByExamId(@Param("bizId") Long bizId, @Param("examId") Long examId);

    /**
     * Narrows one exam's relations to the given question ids, which are bound as "list".
     */
    List<ExamQuestionsRel> queryByExamIdAndQuestionIds(@Param("bizId") Long bizId, @Param("examId") Long examId, @Param("list") Collection<Long> questionIdList);

    /**
     * Uses the same ExamQuestionQueryParams as countListByParams, which returns the total.
     */
    List<ExamQuestionsRel> queryListByParams(ExamQuestionQueryParams queryParams);

    Integer countListByParams(ExamQuestionQueryParams queryParams);
}
