/*
 * Request body renaming one exam usage, found by its number.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 修改试卷用途名称
 */
@Data
public class ExamUsageModReq {

    private String num;

    private String name;

    /**
     * A blank number or blank new name throws IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name不能为空");
    }
}
