/*
 * Maps one ta_error_book row, which pairs a student with a question inside an enterprise, as a
 * Lombok bean. isDeleted is an Integer flag rather than a boolean. There are update audit fields
 * but no create fields, and the timestamp is a java.util.Date.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 错题本
 */
@Data
@TableName("ta_error_book")
public class ErrorBook implements Serializable {

    /**
     * Set explicitly so serialization compatibility does not rest on the compiler-computed
     * default.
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
     * 题目id
     */
    private Long questionId;

    /**
     * 是否删除
     */
    private Integer isDeleted;

    /**
     * 修改人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private Date updateTime;
}
