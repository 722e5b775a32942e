/*
 * Stand-in for the trade system's DTO ClassListResp (a row of the class list).
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ClassListResp implements Serializable {
    private Long classId;
    private String classCode;
    private String className;
    private Long branchSchoolId;
    private String branchSchoolName;
    private String examPeriod;
    private String bizUnitCode;
    private String examTypeCode;
    private Date classStartDate;
    private Long teacherId;
    private Long supervisorId;
}
