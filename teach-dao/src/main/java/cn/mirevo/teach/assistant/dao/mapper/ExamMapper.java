/*
 * MyBatis-Plus mapper for exams. It looks exams up by number, ids, name or foreign-key id. It
 * lists them with filters on business, number, name, shelf status, type and usage, in two forms:
 * one filters by a single usage id and the other by a collection of usage ids. Each list form has
 * a count query that takes the same filters without offset and limit, so a page and its total come
 * from two calls with matching arguments.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.Exam;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExamMapper extends BaseMapper<Exam> {

    /**
     * Returns a single Exam, so MyBatis throws if more than one row shares the number.
     */
    Exam queryByNum(@Param("num") String num);

    List<Exam> queryExamByIds(@Param("ids") Collection<Long> ids);

    /**
     * Filters by a single usageId. queryExamListByUsageIds takes a collection instead, and the
     * other parameters are the same.
     */
    List<Exam> queryExamList(@Param("bizId") Long bizId, @Param("num") String num,
                             @Param("name") String name, @Param("shelfStatus") Integer shelfStatus,
                             @Param("type") Integer type, @Param("usageId") Long usageId,
                             @Param("offset") Integer offset, @Param("limit") Integer limit);

    List<Exam> queryExamListByUsageIds(@Param("bizId") Long bizId, @Param("num") String num,
                                       @Param("name") String name, @Param("shelfStatus") Integer shelfStatus,
                                       @Param("type") Integer type,@Param("usageIds") Collection<Long> usageIds,
                                       @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Takes the same filters as queryExamList minus offset and limit. Callers should pass
     * identical values so the total matches the page.
     */
    Integer queryExamListCount(@Param("bizId") Long bizId, @Param("num") String num,
                             @Param("name") String name, @Param("shelfStatus") Integer shelfStatus,
                             @Param("type") Integer type, @Param("usageId") Long usageId);

    /**
     * The count partner of queryExamListByUsageIds, with the usage ids bound as usageIds.
     */
    Integer queryExamListByUsageIdsCount(@Param("bizId") Long bizId, @Param("num") String num,
                                         @Param("name") String name, @Param("shelfStatus") Integer shelfStatus,
                                         @Param("type") Integer type, @Param("usageIds") Collection<Long> usageIds);

    /**
     * Binds the exams under "list". batchUpdateFkId is a separate statement that also uses "list".
     */
    void batchUpdate(@Param("list") Collection<Exam> update);

    List<Exam> queryExamByUsageId(@Param("bizId") Long bizId, @Param("usageIds") Collection<Long> usageIds);

    List<Long> queryExamIdsBy(@Param("bizId") Long bizId);

    List<String> queryNumByUsageIds(@Param("bizId") Long bizId, @Param("usageIds") Collection<Long> usageIds);

    Integer countByExamName(@Param("bizId") Long bizId, @Param("examName") String examName);

    List<Exam> queryByExamName(@Param("bizId") Long bizId, @Param("examName") String examName);

    void batchUpdateFkId(@Param("list") Collection<Exam> update);

    /**
     * Returns one String, so at most one exam per business and fkId is expected.
     */
    String queryNumByFkId(@Param("bizId") Long bizId, @Param("fkId") String fkId);
}
