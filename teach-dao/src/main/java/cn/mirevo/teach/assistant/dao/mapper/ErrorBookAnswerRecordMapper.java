/*
 * MyBatis-Plus mapper for error-book answer records. It provides a batch insert, a paged per-user
 * list of AnswerErrorRecordDto with a matching count, and a list by number within a business.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.AnswerErrorRecordDto;
import cn.mirevo.teach.assistant.dao.entity.ErrorBookAnswerRecord;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ErrorBookAnswerRecordMapper  extends BaseMapper<ErrorBookAnswerRecord> {

    /**
     * The records are bound under "list" for the mapped batch insert statement.
     */
    void batchInsert(@Param("list") Collection<ErrorBookAnswerRecord> errorBookAnswerRecords);

    /**
     * Takes a PageDto for paging. queryAnswerErrorRecordCountByUserId takes the same business and
     * user without paging and supplies the total.
     */
    List<AnswerErrorRecordDto> queryAnswerErrorRecordByUserId(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("pageDto") PageDto pageDto);

    Integer queryAnswerErrorRecordCountByUserId(@Param("bizId") Long bizId, @Param("userId") Long userId);

    /**
     * Filters by both bizId and num and returns a list, so one number can map to several records.
     */
    List<ErrorBookAnswerRecord> queryListByNum(@Param("bizId") Long bizId, @Param("num") String num);
}
