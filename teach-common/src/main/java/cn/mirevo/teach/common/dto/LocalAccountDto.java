/*
 * The session test builds it from a User with LoginBeanUtil and stores it before the current user
 * is initialised.
 */
package cn.mirevo.teach.common.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 登录账号信息（session属性LOGIN_ACCOUNT_DTO）
 */
@Data
public class LocalAccountDto implements Serializable {
    private Long id;
    private Long bizId;
    private String name;
    private String mobile;
    private String avatar;
    private Integer sex;
}
