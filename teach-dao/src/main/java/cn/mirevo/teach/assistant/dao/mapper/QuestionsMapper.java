package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.annotations.MapF2L;
import cn.mirevo.teach.assistant.dao.entity.Questions;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 题目 mapper
 */
public interface QuestionsMapper extends BaseMapper<Questions> {

    /**
     * Null when no question has this num; MyBatis throws if several do.
     */
    Questions queryByNum(@Param("num") String num);

    /**
     * An empty list, not null, when none match; queryIdsByNums returns only num-to-id pairs when
     * whole rows aren't needed.
     */
    List<Questions> queryByNums(@Param("nums") Collection<String> nums);

    /**
     * Maps question num to id; unknown nums are absent.
     */
    @MapF2F
    Map<String, Long> queryIdsByNums(@Param("nums") Collection<String> nums);

    /**
     * Maps question id to num; unknown ids are absent.
     */
    @MapF2F
    Map<Long, String> queryNumsByIds(@Param("ids") Collection<Long> ids);

    /**
     * Maps question num to the num of its parent question.
     */
    @MapF2F
    Map<String, String> queryNum2ParentNumByNums(@Param("nums") Collection<String> nums);

    /**
     * Maps question id to its parent id.
     */
    @MapF2F
    Map<Long, Long> queryId2ParentIdByIds(@Param("ids") Collection<Long> ids);

    /**
     * Groups question ids by source exam id within a biz.
     */
    @MapF2L
    Map<Long, List<Long>> queryIdsBySourceExamIds(@Param("bizId") Long bizId,
                                                  @Param("sourceExamIds") Collection<Long> sourceExamIds);

    /**
     * Every question whose parent id is in the list, the parent rows included.
     */
    List<Questions> queryByParentIds(@Param("parentIds") Collection<Long> parentIds);

    /**
     * Every question under the parent questions with these nums, the parent rows included.
     */
    List<Questions> queryByParentNums(@Param("parentNums") Collection<String> parentNums);

    /**
     * Each of the four id-list queries below is its own mapped statement, so changing one leaves
     * the others as they are; all bind the collection as ids.
     */
    List<Questions> queryQusListByIds(@Param("ids") Collection<Long> ids);

    List<Questions> queryListByIds(@Param("ids") Collection<Long> ids);

    List<Questions> querySimpleByIds(@Param("ids") Collection<Long> ids);

    List<Questions> selectSimpleInfoByIds(@Param("ids") Collection<Long> ids);

    /**
     * Soft delete: clears enabled on the parent question and all questions under it.
     */
    void disableQuestion(@Param("parentId") Long parentId, @Param("userId") Long userId,
                         @Param("updateTime") Date updateTime);

    /**
     * Ids of the questions of a biz whose explanation is empty.
     */
    List<Long> queryEmptyExplanationQuestionIds(@Param("bizId") Long bizId);

    /**
     * Updates every listed question by id.
     */
    void batchUpdate(@Param("list") Collection<Questions> list);

    /**
     * Writes explanationVideo and updateTime of each listed question.
     */
    void batchUpdateForVideoUrl(@Param("list") Collection<Questions> list);

    /**
     * Adds one to finishCount of each question and recomputes difficulty as its right rate.
     */
    void updateByRightId(@Param("ids") Collection<Long> ids);

    /**
     * Adds one to finishCount and wrongCount of each question and recomputes difficulty as its
     * right rate.
     */
    void updateByWrongId(@Param("ids") Collection<Long> ids);

    /**
     * Parent ids of the material sub-questions among the given ids.
     */
    List<Long> queryMaterialParentIdsByIds(@Param("ids") Collection<Long> ids);

    /**
     * The questions under these parents, the parent rows included.
     */
    List<Questions> queryStatisticFieldByParentIds(@Param("parentIds") Collection<Long> parentIds);

    /**
     * Writes difficulty, wrongCount and finishCount of each listed question.
     */
    void updateStatistic(@Param("list") Collection<Questions> list);

    /**
     * Same columns as updateStatistic.
     */
    void updateFinishAndWrongCount(@Param("list") Collection<Questions> list);

    /**
     * Keyset paging over the ids of a biz: ids above maxId, of the given types, limited to the given
     * question ids when that list is not empty, ascending, at most pageSize.
     */
    List<Long> queryIdsByBizIdAndQuestionIds(@Param("bizId") Long bizId, @Param("questionIds") Collection<Long> questionIds,
                                             @Param("maxId") Long maxId, @Param("pageSize") Integer pageSize,
                                             @Param("types") Collection<Integer> types);

    /**
     * Sub-questions (parent rows excluded) of the given parent questions.
     */
    List<Questions> selectSubQuestionsByParentIds(@Param("parentIds") Collection<Long> parentIds);

    /**
     * offset and limit page through all questions.
     */
    List<Questions> selectSimpleByPage(@Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * offset and limit page through the question nums of a biz.
     */
    List<String> queryNumsByPage(@Param("bizId") Long bizId, @Param("offset") Integer offset, @Param("limit") Integer limit);
}
