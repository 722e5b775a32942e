/*
 * Serializable request to rename a biz identified by id.
 */
package cn.mirevo.teach.uc.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改商户请求
 */
@Data
public class BizModReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long id;

    /**
     * 商户名称
     */
    private String name;

    /**
     * Throws IllegalArgumentException if id is null or name is blank, checking id first.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(id), "商户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "商户名称不能为空");
    }
}
