/*
 * Filters and paging for a merchant list query; null fields presumably leave that filter out.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.util.Date;

/**
 * 商户列表查询参数
 */
@Data
public class BizQueryParams {

    /**
     * 查询字段（商户名称或编号）
     */
    private String query;
    private Integer status;
    private Integer type;
    private Integer productType;
    /**
     * Start and end of a range on the merchant expiry date.
     */
    private Date expiryStartDate;
    private Date expiryEndDate;
    /**
     * Row offset and page size for the query.
     */
    private Integer offset;
    private Integer limit;
}
