/*
 * Declares one method per map-building annotation and return type, each reading the ta_exam_usage
 * rows of one biz in id order. MapKindsTest seeds those rows and checks the map each method
 * produces.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2A;
import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.annotations.MapF2M;
import cn.mirevo.teach.assistant.dao.annotations.MapF2ML;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Test-only mapper over ta_exam_usage for the map kinds no real mapper uses yet; the statements
 * returning entity rows are in mapper/MapKindsMapper.xml of the test resources.
 */
public interface MapKindsMapper {

    @MapF2M
    Map<Long, ExamUsage> usageById(@Param("bizId") Long bizId);

    @MapF2ML
    Map<Long, List<ExamUsage>> usagesByPid(@Param("bizId") Long bizId);

    /**
     * A scalar value type, so each row contributes one num-to-id entry.
     */
    @MapF2A
    @Select("select num, id from ta_exam_usage where biz_id = #{bizId} order by id")
    Map<String, Long> anyNumToId(@Param("bizId") Long bizId);

    /**
     * A List value type, so the nums of rows sharing a pid are gathered in row order.
     */
    @MapF2A
    @Select("select pid, num from ta_exam_usage where biz_id = #{bizId} order by id")
    Map<Long, List<String>> anyPidToNums(@Param("bizId") Long bizId);

    @MapF2A
    Map<Long, List<ExamUsage>> anyUsagesByPid(@Param("bizId") Long bizId);

    /**
     * The value type is a Map, so each whole row (id, num, name) becomes the value under its id.
     */
    @MapF2A
    @Select("select id, num, name from ta_exam_usage where biz_id = #{bizId} order by id")
    Map<Long, Map<String, Object>> anyRowById(@Param("bizId") Long bizId);

    /**
     * Key repeats are refused here, so any biz with two rows under one pid makes the call throw.
     */
    @MapF2F(isAllowKeyRepeat = false)
    @Select("select pid, biz_id from ta_exam_usage where biz_id = #{bizId} order by id")
    Map<Long, Long> pidToBizNoRepeat(@Param("bizId") Long bizId);

    /**
     * A repeated pid may carry a different name; with rows in id order, the last name read stays.
     */
    @MapF2F(isAllowValueDifferentWithSameKey = true)
    @Select("select pid, name from ta_exam_usage where biz_id = #{bizId} order by id")
    Map<Long, String> pidToLastName(@Param("bizId") Long bizId);
}
