/*
 * MyBatis-Plus mapper for ta_exam_usage, a tree of usage nodes linked by pid and ordered by seq.
 * Inline SQL reads a row, id or highest child seq, renames by number, and switches rows off by
 * setting enabled to 0. The other methods return sets, lists and maps by business, id or name.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.annotations.MapF2L;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ExamUsageMapper extends BaseMapper<ExamUsage> {

    /**
     * The query has no enabled filter, so rows switched off by deleteByNum are still returned.
     */
    @Select("select * from ta_exam_usage where num=#{num}")
    ExamUsage queryByNum(@Param("num") String num);

    /**
     * A Set return keeps only distinct ExamUsage values as judged by the entity's equals and
     * hashCode.
     */
    Set<ExamUsage> queryByBizId(@Param("bizId") Long bizId);

    /**
     * Returns null when no row has this num.
     */
    @Select("select id from ta_exam_usage where num=#{num}")
    Long queryIdByNum(@Param("num") String num);

    /**
     * Orders the children of pid by seq descending and keeps the first row, giving the highest
     * seq. For example, children with seq 1, 2 and 5 yield 5. It returns null when the pid has no
     * children.
     */
    @Select("select seq from ta_exam_usage where pid=#{pid} order by seq desc limit 1")
    Integer queryMaxSeqByPid(@Param("pid") Long pid);

    /**
     * Sets the name, update_by and the database's now() in one statement. No row changes if the
     * num is not found.
     */
    @Update("update ta_exam_usage set name=#{name}, update_by=#{userId}, update_time=now() where num=#{num}")
    void updateNameByNum(@Param("num") String num, @Param("name") String name, @Param("userId") Long userId);

    /**
     * The row is kept and enabled is set to 0, with update_by and update_time recorded.
     */
    @Update("update ta_exam_usage set enabled=0, update_by=#{userId}, update_time=now() where num=#{num}")
    void deleteByNum(@Param("num") String num, @Param("userId") Long userId);

    /**
     * The usage ids bind as "ids". The declared result maps a Long key to a String value.
     */
    @MapF2F
    Map<Long, String> queryUsageIdAndNameMap(@Param("bizId") Long bizId, @Param("ids") Collection<Long> usageIds);

    /**
     * A mapped statement that takes an explicit enable value and updateBy.
     */
    void updateEnableBy(@Param("num") String num, @Param("enable") Integer enable, @Param("updateBy") Long updateBy);

    List<Long> queryIdByNums(@Param("nums") Collection<String> nums);

    /**
     * The Java parameter preParents binds as "names". The declared result maps each String key to
     * a List of String values.
     */
    @MapF2L
    Map<String, List<String>> queryNameNumsMap(@Param("bizId") Long bizId, @Param("names") Collection<String> preParents);

    List<ExamUsage> queryAllByBizId(@Param("bizId") Long bizId);
}
