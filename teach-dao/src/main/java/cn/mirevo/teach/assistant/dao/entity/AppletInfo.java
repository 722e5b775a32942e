/*
 * MyBatis-Plus entity for ta_applet_info, holding a merchant's mini-program appId and secret
 * together with its business and corp ids.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;

/**
 * 商户的小程序信息
 */
@Data
@TableName("ta_applet_info")
public class AppletInfo implements Serializable {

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
     * 企业id
     */
    private String corpId;

    /**
     * 小程序appId
     */
    private String appId;

    /**
     * 小程序密钥
     */
    private String secret;
}
