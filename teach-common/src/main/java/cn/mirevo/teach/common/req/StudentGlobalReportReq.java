/*
 * Carries the ids and exam period for a student global report request, and validate rejects a
 * missing student or business id.
 */
package cn.mirevo.teach.common.req;

import com.netflix.servo.util.Preconditions;

import lombok.Data;

import java.io.Serializable;

@Data
public class StudentGlobalReportReq implements Serializable {
    private Long studentId;
    private Long bizId;
    private String examPeriod;

    /**
     * Stops at the first failing check, so examPeriod is never checked.
     */
    public void validate() {
        Preconditions.checkArgument(studentId != null, "学生id不能为空");
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
    }

}
