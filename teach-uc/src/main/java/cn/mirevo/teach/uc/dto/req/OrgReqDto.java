/*
 * Carries one business, the requesting user, the departments that user manages, and a mode string
 * that picks how much of the organization tree to build.
 */
package cn.mirevo.teach.uc.dto.req;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * 组织架构树请求
 */
@Data
public class OrgReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 用户id
     */
    private Long userId;

    /**
     * 用户管理的部门
     */
    private Set<Long> managerOrgIds;

    /**
     * "1": 由部分部门构建树；"2": 只查询可管理的部门；其他: 整个商户
     */
    private String orgSymbol;
}
