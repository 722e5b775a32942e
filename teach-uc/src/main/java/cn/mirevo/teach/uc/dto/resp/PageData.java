/*
 * Generic wrapper pairing one page of results of any type T with its paging info.
 */
package cn.mirevo.teach.uc.dto.resp;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

/**
 * 一页数据及其分页信息
 */
@Data
public class PageData<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 分页信息
     */
    private PageDto pageDto;

    /**
     * 数据
     */
    private T data;
}
