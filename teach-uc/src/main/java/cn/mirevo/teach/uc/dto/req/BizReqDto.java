/*
 * Serializable request to create a biz from a name.
 */
package cn.mirevo.teach.uc.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新建商户请求
 */
@Data
public class BizReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户名称
     */
    private String name;

    /**
     * A blank or whitespace-only name fails with IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "商户名称不能为空");
    }
}
