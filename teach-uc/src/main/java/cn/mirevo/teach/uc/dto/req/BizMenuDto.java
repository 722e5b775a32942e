/*
 * Serializable carrier for one merchant menu entry, holding its code, its parent's code and its
 * display name.
 */
package cn.mirevo.teach.uc.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 商户菜单DTO
 */
@Data
public class BizMenuDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 菜单编号
     */
    private String menuCode;

    /**
     * 父菜单 编号
     */
    private String menuPCode;

    /**
     * 菜单名称
     */
    private String menuName;
}
