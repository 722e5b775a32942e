/*
 * Maps one ta_question_source row, a named source of questions within an enterprise, as a Lombok
 * bean. sourceType and enabled are Integer codes. createName stores the creator's display name
 * next to createBy, so the name is read straight from this row and stays as it was when the row
 * was saved.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 题源
 */
@Data
@TableName("ta_question_source")
public class QuestionSource implements Serializable {

    /**
     * Pinned so serialized sources survive added fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 题源编号
     */
    private String num;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 题源类型
     */
    private Integer sourceType;

    /**
     * 题源名称
     */
    private String sourceName;

    /**
     * 是否启用
     */
    private Integer enabled;

    /**
     * 创建人姓名
     */
    private String createName;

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
