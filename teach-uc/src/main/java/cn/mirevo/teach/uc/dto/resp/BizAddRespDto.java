/*
 * Response after creating a business: the administrator's login name and initial password.
 */
package cn.mirevo.teach.uc.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 新建商户结果：管理员账号及其初始密码（只在此返回一次）
 */
@Data
public class BizAddRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 管理员登录名
     */
    private String userName;

    /**
     * 管理员初始密码
     */
    private String password;
}
