/*
 * Serializable role id and name, used as the entries of a user list item's roles.
 */
package cn.mirevo.teach.permission.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 角色id与名称
 */
@Data
public class RoleSimpleInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
}
