/*
 * Serializable request for initializing a merchant's system, with the menu codes to set up and the
 * merchant, department, admin and built-in user IDs.
 */
package cn.mirevo.teach.uc.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 初始化系统信息请求DTO
 */
@Data
public class InitSystemInfoReqDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 菜单编号
     */
    private List<String> menuCodes;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 部门id
     */
    private Long orgId;

    /**
     * admin用户id
     */
    private Long adminUserId;

    /**
     * 内置用户id
     */
    private Long sysUserId;

}
