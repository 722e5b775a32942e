/*
 * Request for listing a class's student answers, filtered by exam name and student name, with
 * paging; validate() throws IllegalArgumentException through Preconditions when classCode is
 * blank.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ClassUserAnswerReq {


    /**
     * 班级编码
     */
    private String classCode;

    private Integer type;

    /**
     * 考试名称
     */
    private String examName;

    /**
     * 学员姓名
     */
    private String userName;

    private PageDto pageDto;

    /**
     * 导入的学生
     */
    private Boolean isImport = false;
    

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "classCode不能为空");
    }
}
