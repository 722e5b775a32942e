/*
 * Maps one node of the ta_exam_usage tree as a Lombok bean. A node finds its parent through pid,
 * root nodes carry 0, and siblings are ordered by seq. enabled is an Integer flag, whereas
 * isWantiku is a Boolean wrapper and so can also be null.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 试卷用途(树)
 */
@Data
@TableName("ta_exam_usage")
public class ExamUsage implements Serializable {

    /**
     * Pinned so serialized nodes stay compatible across recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 用途编号
     */
    private String num;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 用途名称
     */
    private String name;

    /**
     * 上级用途id, 根节点为0
     */
    private Long pid;

    /**
     * 同级排序
     */
    private Integer seq;

    /**
     * 是否有效
     */
    private Integer enabled;

    /**
     * 是否为万题库用途
     */
    private Boolean isWantiku;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 修改人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;
}
