/*
 * Maps one ta_user back-office account as a Lombok bean. The tenant is bizId, the department is
 * nodeId and the login name is mobile. disabled and isSystem are 0/1 Integers, and
 * passwordErrorTimes counts consecutive wrong passwords, for example rising from 2 to 3 on another
 * failure. As in Organization, the audit fields are creatorId and updatorId rather than createBy
 * and updateBy.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户（后台账号）
 */
@Data
@TableName("ta_user")
public class User implements Serializable {

    /**
     * Fixed so serialized accounts remain readable when fields are added.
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
    private Long bizId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 手机号（登录名）
     */
    private String mobile;

    /**
     * 加盐后的密码
     */
    private String password;

    /**
     * 性别
     */
    private Integer sex;

    /**
     * 头像
     */
    private String avatar;

    /**
     * 所属部门id
     */
    private Long nodeId;

    /**
     * 是否禁用 0:否 1:是
     */
    private Integer disabled;

    /**
     * 密码连续错误次数
     */
    private Integer passwordErrorTimes;

    /**
     * 是否系统内置账号 0:否 1:是
     */
    private Integer isSystem;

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
