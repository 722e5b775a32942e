/*
 * Request carrying the identifiers needed to add a merchant: the merchant, its department, an
 * admin account and a built-in account, all checked by validate.
 */
package cn.mirevo.teach.uc.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增商户请求
 */
@Data
public class BizAddReq implements Serializable {
    private static final long serialVersionUID = 1223856548927238742L;
    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 商户名称
     */
    private String bizName;

    /**
     * 部门id
     */
    private Long orgId;

    /**
     * admin帐号id
     */
    private Long adminUserId;

    /**
     * 内置账号id
     */
    private Long sysUserId;

    /**
     * Each check throws IllegalArgumentException with its message on the first failure, so later
     * fields go unchecked. bizName must contain non-whitespace text, not merely be non-null.
     */
    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户ID不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(bizName), "商户名不能为空");
        Preconditions.checkArgument(Objects.nonNull(orgId), "部门ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(adminUserId), "admin账户ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(sysUserId), "内置账户ID不能为空");
    }
}
