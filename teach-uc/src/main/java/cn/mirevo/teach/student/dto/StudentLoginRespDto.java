package cn.mirevo.teach.student.dto;

import lombok.Data;

/**
 * 小程序授权登录结果
 */
@Data
public class StudentLoginRespDto {

    /**
     * 登录token（unionId，没有时为openId）
     */
    private String token;

    /**
     * 是否需要绑定手机号 1:是 0:否
     */
    private Integer isNeedBindMobile;
}
