/*
 * Serializable response carrying one business's database id, its number string and its display
 * name.
 */
package cn.mirevo.teach.uc.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 商户信息
 */
@Data
public class BizRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long id;

    /**
     * 商户编号
     */
    private String num;

    /**
     * 商户名称
     */
    private String name;
}
