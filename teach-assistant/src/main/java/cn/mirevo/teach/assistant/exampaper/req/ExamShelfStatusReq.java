/*
 * Request body naming one exam and its new shelf status.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 修改试卷的上下架状态
 */
@Data
public class ExamShelfStatusReq {

    private String examNum;

    /**
     * 上下架状态
     */
    private Integer status;

    /**
     * A blank examNum or null status throws IllegalArgumentException; the status value itself is
     * not range-checked.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examNum), "examNum is null or empty");
        Preconditions.checkArgument(Objects.nonNull(status), "status is null");
    }
}
