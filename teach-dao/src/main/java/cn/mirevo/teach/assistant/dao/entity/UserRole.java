/*
 * MyBatis-Plus entity for ta_user_role; Lombok's @Data generates accessors, equals and hashCode,
 * and id stays null until the database assigns it on insert.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;

/**
 * 用户角色，一行为用户在一个角色下管理的一个部门（不管理部门时 manageNodeId 为空）
 */
@Data
@TableName("ta_user_role")
public class UserRole implements Serializable {

    /**
     * Fixed version of the serialized form; keep it while field changes stay compatible with
     * stored or sent instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 用户id
     */
    private Long userId;

    /**
     * 角色id
     */
    private Long roleId;

    /**
     * 管理的部门id
     */
    private Long manageNodeId;

    /**
     * 创建人
     */
    private Long creatorId;

    /**
     * 是否删除 0:否 1:是
     */
    private Integer isDeleted;
}
