/*
 * Maps one department node of ta_organization as a Lombok bean, with pid links forming the tree
 * and level giving depth. Unlike most entities here, the tenant field is businessCustomerId rather
 * than bizId, and the audit fields are creatorId and updatorId. Query code copied from other
 * entities needs these names.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 组织架构节点（部门），根节点的 pid 为 0
 */
@Data
@TableName("ta_organization")
public class Organization implements Serializable {

    /**
     * Fixed so serialized nodes remain readable when fields change.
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
    private Long businessCustomerId;

    /**
     * 部门名称
     */
    private String name;

    /**
     * 上级部门id
     */
    private Long pid;

    /**
     * 层级，根节点为 0
     */
    private Integer level;

    /**
     * 部门标识
     */
    private String symbol;

    /**
     * 创建人
     */
    private Long creatorId;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改人
     */
    private Long updatorId;

    /**
     * 修改时间
     */
    private Date updateTime;
}
