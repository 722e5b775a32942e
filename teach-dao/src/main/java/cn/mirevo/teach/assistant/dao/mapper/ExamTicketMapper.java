/*
 * MyBatis-Plus mapper for exam tickets. It supports batch insert, a filtered list and count on one
 * ExamTicketQueryParams object, tickets per class exam, and a ticket-number-to-value map within
 * one class exam.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.dto.ExamTicketQueryParams;
import cn.mirevo.teach.assistant.dao.entity.ExamTicket;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface ExamTicketMapper extends BaseMapper<ExamTicket> {
    /**
     * Unlike the other batch inserts, this takes a List rather than a Collection, and binds it as
     * "list".
     */
    void batchInsert(@Param("list") List<ExamTicket> examTickets);

    /**
     * Uses the same ExamTicketQueryParams as countList, which returns the total.
     */
    List<ExamTicket> queryList(ExamTicketQueryParams params);

    Integer countList(ExamTicketQueryParams params);

    List<ExamTicket> queryByClassExamId(@Param("classExamId") Long classExamId);

    /**
     * The ticket numbers bind as "list", scoped to one class exam. The declared result maps a
     * String key to a Long value.
     */
    @MapF2F
    Map<String, Long> queryUserIdByTicketNum(@Param("classExamId") Long classExamId,  @Param("list") Collection<String> ticketNums);

}
