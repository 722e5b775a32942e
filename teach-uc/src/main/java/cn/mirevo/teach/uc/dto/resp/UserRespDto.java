/*
 * User view for responses: identity, mobile and avatar, the business and department by both id and
 * name, plus audit fields.
 */
package cn.mirevo.teach.uc.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 用户信息
 */
@Data
public class UserRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String mobile;
    private String avatar;

    /**
     * 商户id与名称
     */
    private Long bizId;
    private String bizName;

    /**
     * 所属部门id与名称
     */
    private Long nodeId;
    private String nodeName;

    /**
     * Who created and who last changed the user, by id and name, and when.
     */
    private Long creatorId;
    private String creatorName;
    private Date createTime;
    private Long updatorId;
    private String updatorName;
    private Date updateTime;
}
