/*
 * Request for a student's exam data in one class, with a check of its required fields.
 */
package cn.mirevo.teach.common.req;

import com.netflix.servo.util.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

@Data
public class StudentClassExamDataReq implements Serializable {
    private Long studentId;
    private Long bizId;
    private String classCode;
    /**
     * 班级考试类型，可为空（不按类型过滤）
     */
    private Integer type;

    /**
     * Checks run in order (student, business, class code), and the first that fails ends
     * validation; type is not checked.
     */
    public void validate() {
        Preconditions.checkArgument(studentId != null, "学生id不能为空");
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "classCode不能为空");
    }
}
