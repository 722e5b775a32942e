/*
 * Request body adding a named exam usage under a parent usage.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 新增试卷用途
 */
@Data
public class ExamUsageAddReq {

    /**
     * 上级用途编号
     */
    private String parentNum;

    private String name;

    /**
     * Both parentNum and name must be non-blank, so this request cannot add a top-level usage.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(parentNum), "parentNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name不能为空");
    }
}
