/*
 * Filters and paging for listing a class's exams, where validate() requires only a non-blank
 * classCode, so every other field may be null.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ClassExamListReq {
    private String classCode;
    private Integer type;
    private String name;
    private Boolean isQueryExpired;
    private String usageNum;

    //分页
    private PageDto pageDto;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(this.classCode), "classCode不能为空");
    }
}
