/*
 * MyBatis-Plus mapper for rows of a question import task. It supports batch insert, a filtered
 * list and count sharing one ImportQuestionTaskDetailQuery, lookups by numbers, a bulk update of
 * opType and haveDeal, and a statistics row per task.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.ImportQuestionStatisticDto;
import cn.mirevo.teach.assistant.dao.dto.ImportQuestionTaskDetailQuery;
import cn.mirevo.teach.assistant.dao.entity.ImportQuestionTaskDetail;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImportQuestionTaskDetailMapper extends BaseMapper<ImportQuestionTaskDetail> {
    /**
     * The rows are bound under "list" for the batch insert statement.
     */
    void batchInsert(@Param("list") Collection<ImportQuestionTaskDetail> insertList);

    /**
     * Uses the same ImportQuestionTaskDetailQuery as countList, which returns the total.
     */
    List<ImportQuestionTaskDetail> queryList(ImportQuestionTaskDetailQuery query);

    Integer countList(ImportQuestionTaskDetailQuery query);

    List<ImportQuestionTaskDetail> queryByNums(@Param("nums") Collection<String> nums);

    /**
     * Writes the same opType and haveDeal onto every id in the collection.
     */
    void updateOpTypeAndDeal(@Param("ids") Collection<Long> ids, @Param("opType") Integer opType,
                             @Param("haveDeal") Integer haveDeal);

    /**
     * Returns a single ImportQuestionStatisticDto for the given task id.
     */
    ImportQuestionStatisticDto statisticCount(@Param("taskId") Long taskId);
}
