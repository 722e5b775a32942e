/*
 * Declares the student login flow of a mini program. login turns a WeChat code into a session
 * token, and getVerifyCode sends an SMS code after an image captcha check. bindMobile or
 * getWxMobile then attach a mobile number to the student, and unbind removes it. Only getWxMobile
 * declares a checked exception, the WxErrorException from its WeChat call.
 */
package cn.mirevo.teach.student.service;

import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.student.dto.StudentBindMobileReqDto;
import cn.mirevo.teach.student.dto.StudentLoginReqDto;
import cn.mirevo.teach.student.dto.StudentLoginRespDto;
import cn.mirevo.teach.student.dto.StudentWxMobileReqDto;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.error.WxErrorException;

public interface StudentLoginService {

    /**
     * 小程序授权登陆
     * @param req
     * @return
     */
    StudentLoginRespDto login(StudentLoginReqDto req);

    /**
     * 图形验证码验证后获取短信验证码
     * @param mobile
     * @param kaptcha
     * @param request
     */
    void getVerifyCode(String mobile, String kaptcha, HttpServletRequest request);

    /**
     * 绑定手机号
     * @param req
     */
    void bindMobile(StudentBindMobileReqDto req);

    /**
     * 解绑手机号
     */
    void unbind();

    /**
     * 获取当前登录的学员信息
     * @return
     */
    CurrentStudentInfo getCurrentStudentInfo();

    /**
     * 根据微信code获取用户手机号信息
     * @param reqDto
     * @return
     * @throws WxErrorException
     */
    WxMaPhoneNumberInfo getWxMobile(StudentWxMobileReqDto reqDto) throws WxErrorException;

}
