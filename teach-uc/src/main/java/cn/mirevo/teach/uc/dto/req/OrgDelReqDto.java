/*
 * Request to delete a department node within a merchant, carrying the acting user and the nodes
 * that user manages, with every field required by validateParams.
 */
package cn.mirevo.teach.uc.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 删除部门请求DTO
 */
@Data
public class OrgDelReqDto implements Serializable{
    /**
     * 商户id;
     */
    private Long bizId;

    /**
     * 部门id
     */
    private Long nodeId;

    /**
     * 用户Id
     */
    private Long userId;

    /**
     * 用户管理用的部门
     */
    private Set<Long> manageNodeIds;

    public void validateParams(){
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(nodeId), "部门id不能为空");
        Preconditions.checkArgument(Objects.nonNull(userId), "用户id不能为空");
        // manageNodeIds must be non-null and hold at least one ID. An empty set fails the same way
        // as null, with IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageNodeIds), "管理的部门不能为空");
    }

}
