/*
 * Serializable request naming a biz by its num for a detail lookup.
 */
package cn.mirevo.teach.uc.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 商户详情请求
 */
@Data
public class BizDetailReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户编号
     */
    private String num;
}
