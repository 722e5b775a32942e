/*
 * MyBatis-Plus entity for ta_white_list, one listed mobile number of a biz per row; @Data
 * generates accessors, equals and hashCode, and the database fills id on insert.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 资源手机号白名单
 */
@Data
@TableName("ta_white_list")
public class WhiteList implements Serializable {

    /**
     * Serialized form version, kept at 1; all fields are boxed, so unset columns read as null
     * rather than zero.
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
     * 手机号
     */
    private String mobile;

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

    /**
     * 是否删除 0:否 1:是
     */
    private Integer isDeleted;
}
