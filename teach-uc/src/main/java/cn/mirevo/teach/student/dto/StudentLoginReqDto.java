/*
 * Mini-program login request: the app id and the wx.login code, both required.
 */
package cn.mirevo.teach.student.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 小程序授权登录请求
 */
@Data
public class StudentLoginReqDto {

    /**
     * 小程序appId
     */
    private String appId;

    /**
     * wx.login 得到的code
     */
    private String code;

    /**
     * Blank counts as missing, so whitespace-only values fail with IllegalArgumentException.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(code), "code不能为空");
    }
}
