/*
 * Maps one ta_stu_note row, a student's note, as a Lombok bean. noteDate is a LocalDate with no
 * time part and is separate from createTime, so a note can be filed under a day other than the one
 * on which it was written. Image addresses sit in urls as a single String, and TeachComment rows
 * refer to a note by noteId.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 学员笔记
 */
@Data
@TableName("ta_stu_note")
public class StuNote implements Serializable {

    /**
     * Pinned so the serialized form does not change with the compiler.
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
     * 笔记日期
     */
    private LocalDate noteDate;

    /**
     * 笔记内容
     */
    private String noteStr;

    /**
     * 图片地址
     */
    private String urls;

    /**
     * 是否删除
     */
    private Integer isDeleted;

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
