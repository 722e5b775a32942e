/*
 * Request to create a user in one business: the operating user, plus the new user's name, mobile
 * login name and department, which validateParams checks.
 */
package cn.mirevo.teach.uc.dto.req;

import cn.mirevo.teach.common.utils.MobileUtils;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增用户请求；初始密码为手机号第6位起的后几位
 */
@Data
public class UserAddReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 操作用户id
     */
    private Long userId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 手机号（登录名）
     */
    private String mobile;

    /**
     * 所属部门id
     */
    private Long nodeId;

    /**
     * Checks run in declaration order and stop at the first failure, each throwing
     * IllegalArgumentException with its own message; the mobile blank check runs before the format
     * check, so an empty mobile reports "cannot be empty" rather than a bad format.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(userId), "操作用户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "姓名不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
        Preconditions.checkArgument(MobileUtils.isMobile(mobile), "手机号格式不正确");
        Preconditions.checkArgument(Objects.nonNull(nodeId), "部门id不能为空");
    }
}
