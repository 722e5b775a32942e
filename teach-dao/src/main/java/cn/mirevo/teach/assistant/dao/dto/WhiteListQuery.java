/*
 * Lombok @Data query input that holds a business id, mobile-number search text and a PageDto for
 * paging.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * <p> 资源白名单查询入参 </p>
 */
@Data
public class WhiteListQuery {

    private Long bizId;
    /**
     * 手机号查询
     */
    private String mobileQuery;
    private PageDto pageDto;

    public void validate() {
    }
}
