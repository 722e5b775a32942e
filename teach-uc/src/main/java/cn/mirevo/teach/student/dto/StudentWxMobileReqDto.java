/*
 * Request to bind a mobile number using a WeChat phone authorization code, optionally naming an
 * exam.
 */
package cn.mirevo.teach.student.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 用微信手机号授权code绑定手机号的请求
 */
@Data
public class StudentWxMobileReqDto {

    /**
     * 手机号授权code
     */
    private String code;

    /**
     * 试卷编号
     */
    private String examNum;

    public void validateParams() {
        // Only code is required; examNum may be null or blank.
        Preconditions.checkArgument(StringUtils.isNotBlank(code), "code不能为空");
    }
}
