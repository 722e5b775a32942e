/*
 * Serializable request to set the status of a biz named by its num, where the status must be a
 * code BusinessCustomerStatusEnum knows.
 */
package cn.mirevo.teach.uc.dto.req;

import cn.mirevo.teach.uc.enums.BusinessCustomerStatusEnum;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 启用或禁用商户请求
 */
@Data
public class EnableOrDisableReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户编号
     */
    private String num;

    /**
     * 商户状态，见 BusinessCustomerStatusEnum
     */
    private Integer status;

    /**
     * Checks num first, then status, each failing with IllegalArgumentException.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "商户编号不能为空");
        // The null check runs first, so get is never called with null; any code for which get
        // returns null is refused.
        Preconditions.checkArgument(Objects.nonNull(status) && Objects.nonNull(BusinessCustomerStatusEnum.get(status)),
                "商户状态不合法");
    }
}
