/*
 * Result row for one student: class memberships, finish count and rank, mock exam average score
 * and knowledge points.
 */
package cn.mirevo.teach.assistant.studata.resp;

import cn.mirevo.teach.common.resp.ClassKnowledgeDto;
import cn.mirevo.teach.common.resp.StudentClassInfoDto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Lombok's Data annotation generates the getters, setters, equals, hashCode and toString for these
 * fields.
 */
@Data
public class StudentDataRespDto {

    /** 学员名称 */
    private String studentName;

    /** 学员ID */
    private Long studentId;

    /** 学员班级信息列表 */
    private List<StudentClassInfoDto> studentClassInfos;

    /** 结课总数 */
    private Integer finishTotalCount;

    /** 结课总排名 */
    private Integer finishTotalRank;

    /** 模考平均分 */
    private BigDecimal mockExamAvgScore;

    /** 知识点列表 */
    private List<ClassKnowledgeDto> knowledgeList;
}
