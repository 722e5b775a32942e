package cn.mirevo.teach.student.dto;

import lombok.Data;

/**
 * 小程序授权登录结果
 */
@Data
public class StudentLoginRespDto {

    /**
     * 登录token（每次登录随机生成）
     */
    private String token;

    /**
     * 是否需要绑定手机号 1:是 0:否
     */
    private Integer isNeedBindMobile;
}
