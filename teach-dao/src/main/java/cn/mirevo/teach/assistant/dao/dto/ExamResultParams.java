/*
 * Holds exam result query filters: business unit, class, exam and class-exam ids, plus lists of
 * user ids and batch statuses, with paging.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString.
 */
@Data
public class ExamResultParams {
    /** 业务单元id */
    private Long bizId;

    /** 班级id */
    private Long classId;

    /** 考试id */
    private Long examId;

    /** 班级考试id */
    private Long classExamId;

    /** 用户id */
    private List<Long> userIds;

    /** 考试批次状态 */
    private List<Integer> examStatuses;

    /** 分页相关信息 */
    private PageDto pageDto;
}
