/*
 * Maps one node of the ta_knowledge_point tree as a Lombok bean, with timestamps as
 * java.util.Date. pid and level are separate columns, so moving a node under a different parent
 * means updating both to keep the depth consistent.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 知识点
 */
@Data
@TableName("ta_knowledge_point")
public class KnowledgePoint implements Serializable {

    /**
     * Fixed so the serialized form does not shift with the compiler.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 知识点编号
     */
    private String num;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 知识点名称
     */
    private String name;

    /**
     * 上级知识点id, 根节点为0
     */
    private Long pid;

    /**
     * 层级, 从0开始
     */
    private Integer level;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private Date updateTime;
}
