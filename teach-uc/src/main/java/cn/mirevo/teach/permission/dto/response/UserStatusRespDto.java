/*
 * Serializable reply holding only whether the current user's account is disabled.
 */
package cn.mirevo.teach.permission.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 当前用户账号状态
 */
@Data
public class UserStatusRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否已禁用
     */
    private Boolean disabled;
}
