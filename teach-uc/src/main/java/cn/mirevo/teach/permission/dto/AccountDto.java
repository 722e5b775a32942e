/*
 * Serializable account profile: id, biz, name, mobile, avatar and sex, with Lombok-generated
 * accessors.
 */
package cn.mirevo.teach.permission.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 登录账号信息
 */
@Data
public class AccountDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long bizId;
    private String name;
    private String mobile;
    private String avatar;
    private Integer sex;
}
