/*
 * Paged user-list request within one business. It holds the caller's manageable departments, an
 * optional department filter and a name-or-mobile keyword; only ids and paging are required.
 */
package cn.mirevo.teach.uc.dto.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

/**
 * 用户列表请求
 */
@Data
public class UserListReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 当前用户id
     */
    private Long userId;

    /**
     * 当前用户可管理的部门
     */
    private Set<Long> manageNodeIds;

    /**
     * 按部门（含下级部门）查询
     */
    private Long nodeId;

    /**
     * 姓名或手机号关键字
     */
    private String query;

    /**
     * 分页信息
     */
    private PageDto pageDto;

    /**
     * pageDto is null-checked before its page number and size are read, so a missing page object
     * fails with its own message instead of a NullPointerException; manageNodeIds, nodeId and
     * query stay optional.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(userId), "用户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "每页大小不能为空");
    }
}
