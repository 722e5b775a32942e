/*
 * Serializable record of a signed-in student, with WeChat-style ids, mobile and the token it is
 * cached under.
 */
package cn.mirevo.teach.common.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 当前登录学员信息（按token缓存在redis中）
 */
@Data
public class CurrentStudentInfo implements Serializable {
    private Long id;
    private Long bizId;
    private String corpId;
    private String openId;
    private String unionId;
    private String mobile;
    private String token;
    private String usageNum;
}
