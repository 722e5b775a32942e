/*
 * MyBatis-Plus mapper for exam parts. It supports batch insert, read and delete by exam, a
 * name-to-id map for one exam, and lookups by exam id alone or by part ids.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.entity.ExamPart;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface ExamPartMapper extends BaseMapper<ExamPart> {
    /**
     * The parts are bound under "list" for the batch insert statement.
     */
    void batchInsert(@Param("list") Collection<ExamPart> insertItem);

    List<ExamPart> queryExamPartByExamId(@Param("bizId") Long bizId, @Param("examId") Long examId);

    /**
     * Takes both bizId and examId, the same pair used by queryExamPartByExamId.
     */
    void deleteExamPartByExamId(@Param("bizId") Long bizId, @Param("examId") Long examId);

    /**
     * The names bind as "names". The declared result maps a String key to a Long value.
     */
    @MapF2F
    Map<String, Long> queryPartMap(@Param("bizId") Long bizId, @Param("examId") Long examId, @Param("names") Collection<String> names);

    /**
     * Unlike queryExamPartByExamId, this takes no bizId.
     */
    List<ExamPart> selectByExamId(@Param("examId") Long examId);

    List<ExamPart> queryListByIds(@Param("ids") Collection<Long> ids);
}
