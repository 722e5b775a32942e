/*
 * Maps one ta_role row as a minimal Lombok bean holding only the generated id, the owning
 * merchant's bizId and the role name, with no audit or deletion fields.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;

/**
 * 角色
 */
@Data
@TableName("ta_role")
public class Role implements Serializable {

    /**
     * Constant stream identifier for serialization.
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
     * 角色名称
     */
    private String name;
}
