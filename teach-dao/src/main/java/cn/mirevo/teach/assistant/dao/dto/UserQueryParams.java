/*
 * Filters and paging for the user list.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.util.Set;

/**
 * 用户列表查询参数
 */
@Data
public class UserQueryParams {

    /**
     * Business whose users are listed.
     */
    private Long bizId;
    /**
     * 所属部门范围
     */
    private Set<Long> nodeIds;
    /**
     * Explicit user ids to list.
     */
    private Set<Long> userIds;
    /**
     * 可管理的用户
     */
    private Set<Long> manageUserIds;
    /**
     * 姓名或手机号关键字
     */
    private String query;
    /**
     * Row offset and page size for the query.
     */
    private Integer offset;
    private Integer limit;
}
