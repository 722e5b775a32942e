/*
 * Stand-in for the trade system's DTO ClassSimpleInfoDto (a class with its code, name and branch school).
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class ClassSimpleInfoDto implements Serializable {
    private Long classId;
    private String classCode;
    private String className;
    private String branchSchoolName;
}
