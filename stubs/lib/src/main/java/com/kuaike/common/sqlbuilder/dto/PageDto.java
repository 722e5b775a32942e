package com.kuaike.common.sqlbuilder.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the maker's common library (its SQL builder's paging): the page asked for and the
 * counts a query gives back.
 */
@Data
public class PageDto implements Serializable {
    private Integer pageNum = 1;
    private Integer pageSize = 10;
    /** every row the query matches */
    private Integer count;
    /** rows on this page */
    private Integer curPageCount;

    public Integer getOffset() {
        return (Math.max(pageNum == null ? 1 : pageNum, 1) - 1) * (pageSize == null ? 10 : pageSize);
    }
}
