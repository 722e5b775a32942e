/*
 * Stand-in for the trade system's DTO ClassQueryReqDto (class search: the classes a student data query covers).
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class ClassQueryReqDto implements Serializable {
    private Long bizId;
    /** 授课期号 */
    private String examPeriod;
    /** 校区id */
    private Long branchSchoolId;
    /** 班级名称, matched as a part of the name */
    private String className;
    /** 班级编码 */
    private String classCode;
    /** 督学id: the class supervisor must be one of them; null means any, empty means none */
    private Set<Long> supervisorId;
    /** 授课老师id */
    private Long teacherId;
}
