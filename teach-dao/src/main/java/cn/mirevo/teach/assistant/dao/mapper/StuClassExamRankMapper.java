package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.StuClassExamRank;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Rank rows keyed by class exam and user.
 */
public interface StuClassExamRankMapper extends BaseMapper<StuClassExamRank> {

    /**
     * One row per class exam and user: an existing row gets the new rank instead of a second row.
     */
    void batchInsertOrUpdate(@Param("list") Collection<StuClassExamRank> list);

    /**
     * One user, many class exams; an empty list, not null, when the user has no rows.
     */
    List<StuClassExamRank> getListByUserIdAndClassExamIds(@Param("userId") Long userId,
                                                          @Param("classExamIds") Collection<Long> classExamIds);
}
