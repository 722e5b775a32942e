/*
 * Request naming one target user in a business and the operator acting on it, with validateParams
 * requiring all three ids.
 */
package cn.mirevo.teach.uc.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

/**
 * 对单个用户的操作请求（删除、重置密码）
 */
@Data
public class UserBaseReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 被操作的用户id
     */
    private Long userId;

    /**
     * 操作人id
     */
    private Long operatorId;

    /**
     * Guava's Preconditions throws IllegalArgumentException at the first null id, checked in the
     * order business, target user, operator.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(userId), "用户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(operatorId), "操作人id不能为空");
    }
}
