/*
 * Request for adding exams to a class, where validate() throws IllegalArgumentException on missing
 * fields and applies deadline rules that depend on the exam type.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import cn.mirevo.teach.assistant.enums.ClassExamType;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ClassExamAddReq {
    private String classCode;
    private Integer type;
    private String examNum;
    private List<String> examNums;

    //非考试才有
    private Date deadline;


    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(this.classCode), "classCode不能为空");
        Preconditions.checkArgument(this.type != null , "type不能为空");
        // A single examNum or a non-empty examNums list passes this check, and both may be sent
        // together.
        Preconditions.checkArgument(StringUtils.isNotBlank(this.examNum) || !CollectionUtils.isEmpty(this.examNums), "examNum不能为空");

        // Homework requires a deadline and a mock exam has its deadline cleared, while any other
        // type keeps the deadline as sent.
        if (ClassExamType.HOMEWORK.getValue() == this.type){
            Preconditions.checkArgument(this.getDeadline() != null, "添加作业时deadline不能为空");
        }else if(ClassExamType.MOCK_EXAM.getValue() == this.type){
            this.setDeadline(null);
        }

    }
}
