/*
 * Paged, sortable query keyed by num, where validate() rejects a blank num and leaves the paging
 * and sort fields unchecked.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ClassExamReq {
    private String num;

    //分页
    private PageDto pageDto;
    //排序字段
    private String orderBy;
    private String orderStr;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(this.num), "num不能为空");
    }
}
