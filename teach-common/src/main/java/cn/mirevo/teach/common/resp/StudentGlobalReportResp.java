/*
 * Lombok data holder for the student dashboard response, combining finish totals and rank, a
 * decimal mock exam average, and lists of knowledge and class entries.
 */
package cn.mirevo.teach.common.resp;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 学生综合数据看板resp
 */
@Data
public class StudentGlobalReportResp implements Serializable {
    private Integer finishTotalCount;
    private Integer finishTotalRank;
    private BigDecimal mockExamAvgScore;
    private List<ClassKnowledgeDto> knowledgeList;
    private List<StudentClassInfoDto> studentClassInfos;
}
