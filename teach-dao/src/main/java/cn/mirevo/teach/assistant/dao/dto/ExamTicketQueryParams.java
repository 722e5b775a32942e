/*
 * Holds exam ticket query filters: business unit, exam batch number and student ids, with paging.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.List;

/**
 * Lombok supplies getters, setters and value equality.
 */
@Data
public class ExamTicketQueryParams {
    /** 业务单元id */
    private Long bizId;

    /** 考试批次编号 */
    private String classExamNum;

    /** 学生id */
    private List<Long> studentIds;

    /** 分页信息 */
    private PageDto pageDto;
}
