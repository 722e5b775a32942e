/*
 * Serializable user list row: the user's own fields, the names of the related biz, department and
 * creator, audit ids and times, plus role summaries and bound accounts.
 */
package cn.mirevo.teach.permission.dto.response;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 用户列表项：用户信息（同名属性由 UserRespDto 复制）及其角色
 */
@Data
public class UserListRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String mobile;
    private String avatar;
    private Long bizId;
    private String bizName;
    /**
     * The department id, paired with nodeName for display.
     */
    private Long nodeId;
    private String nodeName;
    private Long creatorId;
    private String creatorName;
    private Date createTime;
    private Long updatorId;
    private Date updateTime;

    /**
     * 用户的角色
     */
    private List<RoleSimpleInfoDto> roles;

    /**
     * 绑定的企业微信账号
     */
    private List<String> bindWeworkAccounts;
}
