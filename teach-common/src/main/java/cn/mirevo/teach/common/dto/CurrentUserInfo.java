/*
 * Per-thread current user that the tests set through LoginUtils, where bizId and
 * businessCustomerId carry the same business id.
 */
package cn.mirevo.teach.common.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 当前登录用户信息（缓存在redis中）
 */
@Data
public class CurrentUserInfo implements Serializable {
    private Long id;
    private Long bizId;
    private Long businessCustomerId;
    private String corpId;
    private String loginName;
    private String chineseName;
}
