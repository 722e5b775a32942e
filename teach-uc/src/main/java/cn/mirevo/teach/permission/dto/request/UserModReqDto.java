/*
 * Request to move a list of users into one department, made by an operator within a biz.
 */
package cn.mirevo.teach.permission.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 编辑帐号请求：把用户移到一个部门
 */
@Data
public class UserModReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 操作人id
     */
    private Long operatorId;

    /**
     * 用户id
     */
    private List<Long> userIds;

    /**
     * 部门id
     */
    private Long nodeId;

    /**
     * Throws IllegalArgumentException with the message of the first failed check, in the order
     * bizId, operatorId, userIds, nodeId.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(operatorId), "操作人id不能为空");
        // An empty list fails just as null does.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(userIds), "用户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(nodeId), "部门id不能为空");
    }
}
