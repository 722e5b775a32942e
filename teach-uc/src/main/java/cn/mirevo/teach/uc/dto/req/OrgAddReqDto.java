/*
 * Serializable request to add a department under a parent, carrying the acting user and the
 * departments that user manages.
 */
package cn.mirevo.teach.uc.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 新增部门请求
 */
@Data
public class OrgAddReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 上级部门id
     */
    private Long pid;

    /**
     * 部门名称
     */
    private String name;

    /**
     * 层级
     */
    private Integer level;

    /**
     * 部门标识
     */
    private String symbol;

    /**
     * 用户id
     */
    private Long userId;

    /**
     * 用户管理的部门
     */
    private Set<Long> manageNodeIds;

    /**
     * Level and symbol are not checked and may be null. ManageNodeIds must hold at least one id;
     * an empty set fails just as null does.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(pid), "上级部门id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "部门名称不能为空");
        Preconditions.checkArgument(Objects.nonNull(userId), "用户id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageNodeIds), "管理的部门不能为空");
    }
}
