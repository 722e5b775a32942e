/*
 * MyBatis-Plus entity for ta_business_customer, holding a merchant's number, name, status, expiry,
 * delete flag and who last changed it.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 商户
 */
@Data
@TableName("ta_business_customer")
public class BusinessCustomer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 商户编号
     */
    private String num;

    /**
     * 商户名称
     */
    private String name;

    /**
     * 商户状态 1:正常 2:禁用 3:过期
     */
    private Integer status;

    /**
     * 到期时间
     */
    private Date expiryDate;

    /**
     * 是否删除 0:否 1:是
     */
    private Integer isDel;

    /**
     * 创建人
     */
    private Long createdBy;

    /**
     * 修改人
     */
    private Long lastUpdatedBy;

    /**
     * 修改时间
     */
    private Date lastUpdateDate;
}
