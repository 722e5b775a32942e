/*
 * Maps one ta_op_log row, a record of an operation, as a Lombok bean. opType is an Integer code,
 * opId is the acting user, and content is a JSON string. opTime is kept separate from createTime
 * and createBy, so the moment of the operation can differ from the moment the log row was written.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 操作日志
 */
@Data
@TableName("ta_op_log")
public class OpLog implements Serializable {

    /**
     * Explicit so serialization does not rely on the computed default.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 操作类型
     */
    private Integer opType;

    /**
     * 操作人
     */
    private Long opId;

    /**
     * 操作时间
     */
    private LocalDateTime opTime;

    /**
     * 操作内容（json）
     */
    private String content;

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
     * 修改时间
     */
    private LocalDateTime updateTime;
}
