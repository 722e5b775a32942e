/*
 * Maps one ta_teach_comment row, a teacher's comment on a student note, as a Lombok bean. It links
 * to the note by noteId and stores the student's userId as well. The commenting teacher appears
 * only through createBy.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 老师点评
 */
@Data
@TableName("ta_teach_comment")
public class TeachComment implements Serializable {

    /**
     * Pinned stream identifier for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 学员id
     */
    private Long userId;

    /**
     * 笔记id
     */
    private Long noteId;

    /**
     * 点评内容
     */
    private String commentStr;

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
