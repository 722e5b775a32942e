/*
 * MyBatis-Plus mapper for error-book entries per business and user. It offers a single entry
 * lookup by question, batch insert and removal, a full per-user list, and a paged list fed by
 * PageDto.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.ErrorBook;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ErrorBookMapper extends BaseMapper<ErrorBook> {

    ErrorBook queryErrorBookQuestion(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("qId") Long qId);

    /**
     * The insert and remove statements both receive their entities under the name "list".
     */
    void batchInsert(@Param("list") Collection<ErrorBook> insertList);

    void batchRemove(@Param("list") Collection<ErrorBook> removeList);

    List<ErrorBook> queryErrorBookList(@Param("bizId") Long bizId, @Param("userId") Long userId);

    /**
     * The paged variant. Unlike queryErrorBookList, it takes a PageDto.
     */
    List<ErrorBook> queryErrorForAnswerQuestionList(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("pageDto") PageDto pageDto);
}
