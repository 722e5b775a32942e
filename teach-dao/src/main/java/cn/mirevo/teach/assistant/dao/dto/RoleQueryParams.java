/*
 * Selects roles of one business, optionally limited to listed ids.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.util.List;

/**
 * 角色查询参数
 */
@Data
public class RoleQueryParams {

    private Long bizId;
    private List<Long> ids;
}
