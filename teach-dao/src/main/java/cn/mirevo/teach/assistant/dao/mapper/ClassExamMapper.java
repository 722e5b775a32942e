/*
 * MyBatis-Plus mapper for ta_class_exam, the table that ties a class to an exam within a business.
 * It exposes lookups by composite key or number, filtered list and count queries sharing one
 * ClassExamParams object, offset- and id-based page reads, and two batch updates. The filtered
 * query returns ClassExamQueryDto rows rather than entities.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.ClassExamParams;
import cn.mirevo.teach.assistant.dao.dto.ClassExamQueryDto;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ClassExamMapper extends BaseMapper<ClassExam> {

    /**
     * All three ids must match. If more than one row has the same biz, class and exam ids, MyBatis
     * throws because the return is a single object. SELECT * maps every column onto ClassExam.
     */
    @Select("SELECT * FROM ta_class_exam WHERE biz_id = #{bizId} and class_id = #{classId}  and exam_id = #{examId} ")
    ClassExam selectByClassAndExam(@Param("bizId") Long bizId, @Param("classId") Long classId,@Param("examId") Long examId);

    /**
     * Returns null when no row has this num, and fails if several do.
     */
    @Select("SELECT * FROM ta_class_exam WHERE num = #{num}")
    ClassExam selectByNum(@Param("num") String num);

    /**
     * Pairs with countListByParams on the same ClassExamParams instance. This one yields
     * ClassExamQueryDto rows and the other yields their total.
     */
    List<ClassExamQueryDto> queryListByParams(ClassExamParams queryParams);

    List<ClassExam> queryRecentListByCreateTime(@Param("startDate") Date startDate);

    Integer countListByParams(ClassExamParams queryParams);

    /**
     * bizId and type are bound alongside the exam id and the class id collection.
     */
    List<ClassExam> queryByExamIdAndClassIds(@Param("examId")Long examId, @Param("classIds") Collection<Long> classIds,
                                             @Param("bizId")Long bizId, @Param("type")Integer type);

    /**
     * The whole collection is bound under the name "list" for the mapped batch statement.
     */
    void batchUpdate(@Param("list") Collection<ClassExam> update);

    List<ClassExam> queryByClassIdAndExamName(@Param("bizId") Long bizId, @Param("classId") Long classId,
                                              @Param("examName") String examName, @Param("type") Integer type);

    List<ClassExam> queryClassExamByExamId(@Param("bizId") Long bizId, @Param("examId") Long examId);

    List<ClassExam> queryClassExamByClassIds(@Param("bizId") Long bizId, @Param("classIds") Collection<Long> classIds);

    Integer countListByBizId(@Param("bizId") Long bizId);

    /**
     * Offset and limit are passed as separate Integers. countListByBizId gives the matching total
     * for the same business.
     */
    List<Long> queryIdsByBizId(@Param("bizId") Long bizId, @Param("limit") Integer limit, @Param("offset") Integer offset);

    /**
     * Takes a maxId value and pageSize instead of an offset. It also binds an optional-looking
     * collection of class exam ids under classExamIds.
     */
    List<ClassExam> queryByMaxId(@Param("maxId") Long maxId, @Param("pageSize") Integer pageSize,
                                 @Param("classExamIds") Collection<Long> classExamIds);

    /**
     * Bound under "list" just like batchUpdate, but it is a separate statement from batchUpdate.
     */
    void batchUpdateScoreInfo(@Param("list") Collection<ClassExam> update);

    List<ClassExam> queryByBizIdAndClassId(@Param("bizId") Long bizId, @Param("classId") Long classId);

    List<ClassExam> querySimpleInfoByBizIdAndClassId(@Param("bizId") Long bizId, @Param("classId") Long classId);

    /**
     * The argument order is classId then bizId, the reverse of the neighbouring methods. Both are
     * Long, so a swapped call still compiles. The Set return drops duplicate usage ids.
     */
    Set<Long> queryUsageIdsByClassId(@Param("classId") Long classId, @Param("bizId") Long bizId);
}
