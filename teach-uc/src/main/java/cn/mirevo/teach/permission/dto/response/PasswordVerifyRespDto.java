/*
 * Serializable result of checking the current password: whether it matched, and how many
 * consecutive failures have been counted.
 */
package cn.mirevo.teach.permission.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 原密码校验结果
 */
@Data
public class PasswordVerifyRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 密码是否正确
     */
    private Boolean correct;

    /**
     * 连续错误次数
     */
    private Integer errorTimes;
}
