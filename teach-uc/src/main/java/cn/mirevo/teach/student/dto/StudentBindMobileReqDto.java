/*
 * Request body for binding a mobile number with an SMS code; examNum is optional and is not
 * validated.
 */
package cn.mirevo.teach.student.dto;

import cn.mirevo.teach.common.utils.MobileUtils;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class StudentBindMobileReqDto {

    private String mobile;
    private String verifyCode;
    private String examNum;

    /**
     * Checks run in order, blank mobile, then blank code, then mobile format. The first failure
     * throws IllegalArgumentException with its message.
     */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(getVerifyCode()), "短信验证码不能为空");
        Preconditions.checkArgument(MobileUtils.isMobile(mobile), "手机号格式不正确");
    }
}
