/*
 * Request carrying one number, with a check that the number is present.
 */
package cn.mirevo.teach.common.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * 按编号查询的请求
 */
@Data
public class NumReq implements Serializable {
    private String num;

    /**
     * Guava's checkArgument throws IllegalArgumentException when num is null, empty or only
     * whitespace.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
    }
}
