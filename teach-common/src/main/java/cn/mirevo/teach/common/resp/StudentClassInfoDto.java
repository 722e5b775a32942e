/*
 * Lombok data holder naming a student's branch school and class, plus an integer total rank.
 */
package cn.mirevo.teach.common.resp;

import lombok.Data;

import java.io.Serializable;

@Data
public class StudentClassInfoDto implements Serializable {
    private String branchSchoolName;
    private String classCode;
    private String className;
    private Integer classTotalRank;
}
