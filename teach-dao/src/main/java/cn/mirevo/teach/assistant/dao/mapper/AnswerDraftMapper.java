/*
 * MyBatis-Plus mapper for the ta_answer_draft table that adds an existence probe by exam and a
 * per-exam count lookup to the inherited CRUD methods.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.entity.AnswerDraft;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface AnswerDraftMapper extends BaseMapper<AnswerDraft> {

    /**
     * The query returns the constant 1 when at least one draft row carries this exam_id, and null
     * when none does. The limit 1 stops the scan after the first match.
     */
    @Select("select 1 from ta_answer_draft where exam_id = #{examId} limit 1")
    Integer existExam(@Param("examId") Long examId);

    @MapF2F
    Map<Long, Integer> queryExamUseCount(@Param("bizId") Long bizId, @Param("examIds") Collection<Long> examIds);
}
