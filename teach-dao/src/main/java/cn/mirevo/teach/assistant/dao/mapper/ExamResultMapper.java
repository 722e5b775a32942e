/*
 * MyBatis-Plus mapper for exam results per user and exam. It covers batch, upsert and
 * insert-or-ignore writes, and student exam lists with matching counts. It also covers rank,
 * totals and score statistics per class exam, lookups by result number, exam, class exam or user,
 * and several map-returning projections. The list and count pairs each take the same filter
 * arguments, so a page and its total come from two calls with equal inputs.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.annotations.MapF2L;
import cn.mirevo.teach.assistant.dao.dto.ClassExamStaticDto;
import cn.mirevo.teach.assistant.dao.dto.ExamResultParams;
import cn.mirevo.teach.assistant.dao.dto.ExamResultScoreDto;
import cn.mirevo.teach.assistant.dao.dto.ExamUsageDto;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 考试结果表 mapper定义
 * @class:     ExamResultMapper.java
 */
public interface ExamResultMapper extends BaseMapper<ExamResult> {

    /**
     * The results are bound under "list". insertOrIgnore below binds its collection under
     * "examResults" instead.
     */
    void batchInsert(@Param("list") Collection<ExamResult> examResults);

    /**
     * Takes the same filters as queryStuExamList without offset and limit, and supplies that
     * list's total.
     */
    Integer queryStuExamCount(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("type") Integer type,
                              @Param("status") Integer status, @Param("query") String query,
                              @Param("usageIds") Collection<Long> usageIds);

    /**
     * Paged by the offset and limit Integers. The usageIds collection is bound last.
     */
    List<ExamResult> queryStuExamList(@Param("bizId") Long bizId, @Param("userId") Long userId,
                                      @Param("type") Integer type, @Param("status") Integer status,
                                      @Param("query") String query, @Param("offset") Integer offset,
                                      @Param("limit") Integer limit, @Param("usageIds") Collection<Long> usageIds);

    /**
     * Scoped by business, exam, user and class exam. The result is a single Integer.
     */
    Integer queryExamRank(@Param("bizId") Long bizId, @Param("examId") Long examId, @Param("userId") Long userId,
                          @Param("classExamId") Long classExamId);

    /**
     * The examIds bind as "examIds". The declared result maps a Long key to an Integer value.
     */
    @MapF2F
    Map<Long, Integer> queryExamTotal(@Param("bizId") Long bizId, @Param("examIds") Collection<Long> examIds);

    /**
     * The current user's id is bound as "userId". The result is a single ExamResult for that
     * business and exam.
     */
    ExamResult queryExamResult(@Param("bizId") Long bizId, @Param("examId") Long examId,
                               @Param("userId") Long currentUserId);

    /**
     * Shares the ExamResultParams object with countByParams, which returns the total.
     */
    List<ExamResult> queryUserScoreByParams(ExamResultParams paramDto);

    Integer countByParams(ExamResultParams paramDto);

    /**
     * Takes only classExamIds, with no business scope, and returns ClassExamStaticDto rows.
     */
    List<ClassExamStaticDto> statistic(@Param("classExamIds") Collection<Long> classExamIds);

    ExamResult queryResultByNum(@Param("num") String resultNum);

    ExamResult queryResultByNums(@Param("nums") Collection resultNums);

    List<ExamResult> queryResultByExamId(@Param("bizId") Long bizId, @Param("examId") Long examId);

    List<ExamResult> queryResultByClassExamId(@Param("bizId") Long bizId, @Param("classExamId") Long classExamId);

    /**
     * The entity is bound under the name "it", so the mapped statement must refer to its fields
     * through that prefix.
     */
    void insertOrUpdate(@Param("it") ExamResult examResult);

    /**
     * The argument order is userId, classExamId, examId. All three are Long, so a swapped call
     * still compiles.
     */
    ExamResult queryByUserIdAndClassExamId(@Param("userId") Long userId, @Param("classExamId") Long classExamId, @Param("examId") Long examId);

    List<ExamResult> queryByUserIdAndClassExamIds(@Param("userId") Long userId, @Param("classExamIds") Collection<Long> classExamIds);

    List<ExamResult> queryByClassExamIds(@Param("classExamIds") Collection<Long> classExamIds);

    /**
     * Takes examStatus as an Integer and returns user ids for the business.
     */
    List<Long> queryUserIdsByStatus(@Param("bizId") Long bizId, @Param("examStatus") Integer examStatus);

    List<ExamResult> queryExamResultListBy(@Param("bizId") Long bizId, @Param("examIds") List<Long> examIds);

    List<ExamResult> queryExamResultListByClassIdAndExamId(@Param("bizId") Long bizId, @Param("classId") Long classId, @Param("examId") Long examId);

    /**
     * The student ids bind as "stus". The declared result maps a Long key to a String value.
     */
    @MapF2F
    Map<Long, String> queryStuId2NumBy(@Param("bizId") Long bizId, @Param("examId") Long examId,
                                       @Param("classExamId") Long classExamId, @Param("stus") Collection<Long> stus);

    /**
     * Filters the given class exams by examStatus and returns ExamResultScoreDto rows.
     */
    List<ExamResultScoreDto> queryScoreInfoByClassExamIds(@Param("classExamIds") Collection<Long> classExamIds, @Param("examStatus") Integer examStatus);

    /**
     * The collection is bound as "examResults", not "list", so the mapped statement must use that
     * name.
     */
    void insertOrIgnore(@Param("examResults") Collection<ExamResult> examResults);

    /**
     * Filters by business, user, status and type and returns ExamUsageDto rows.
     */
    List<ExamUsageDto> queryUsageIdsByUserIdAndType(@Param("bizId") Long bizId, @Param("userId") Long userId,
                                                    @Param("status") Integer status, @Param("type") Integer type);

    /**
     * Paged through PageDto. queryCountByParams takes the same classIds, userIds and examStatus
     * without paging.
     */
    List<Long> queryUserIdsByParams(@Param("classIds") Collection<Long> classIds, @Param("userIds") Collection<Long> userIds,
                                    @Param("pageDto") PageDto pageDto, @Param("examStatus") Integer examStatus);

    Integer queryCountByParams(@Param("classIds") Collection<Long> classIds, @Param("userIds") Collection<Long> userIds,
                               @Param("examStatus") Integer examStatus);

    /**
     * The declared result maps each Long key to a List of Long values for the given user ids and
     * examStatus.
     */
    @MapF2L
    Map<Long, List<Long>> queryUserId2ClassIds(@Param("userIds") Collection<Long> userIds, @Param("examStatus") Integer examStatus);

    /**
     * 通过学员id的列表、考试状态、考试类型查询
     * @param stus
     * @return
     */
    List<ExamResult> queryExamResultByUserIdsTypeAndExamStatus(@Param("userIds") Collection<Long> stus, @Param("examStatus")Integer examStatus, @Param("classExamType") Integer classExamType);
}
