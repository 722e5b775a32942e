/*
 * Declares account management within a biz: listing, adding, editing and deleting users, resetting
 * and changing passwords, and setting or reading roles with their managed departments. The
 * password and status methods take no user id, so they act on the current user, like
 * verifyPassword.
 */
package cn.mirevo.teach.permission.service;

import cn.mirevo.teach.permission.dto.request.UserModReqDto;
import cn.mirevo.teach.permission.dto.request.UserRoleReqDto;
import cn.mirevo.teach.permission.dto.response.PasswordVerifyRespDto;
import cn.mirevo.teach.permission.dto.response.UserListRespDto;
import cn.mirevo.teach.permission.dto.response.UserStatusRespDto;
import cn.mirevo.teach.uc.dto.req.UserAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserBaseReqDto;
import cn.mirevo.teach.uc.dto.req.UserListReqDto;

import com.kuaike.skynet.manager.common.dto.resp.UserRoleRespDto;

import java.util.List;

/**
 * 当前登录用户对本商户账号的管理：账号、角色、密码
 */
public interface UserService {

    /**
     * 当前用户可管理的用户列表（含角色）
     */
    List<UserListRespDto> list(UserListReqDto reqDto);

    void add(UserAddReqDto reqDto);

    /**
     * 编辑帐号
     */
    void mod(UserModReqDto reqDto);

    void del(UserBaseReqDto reqDto);

    /**
     * Takes the same base request as del.
     */
    void resetPassword(UserBaseReqDto reqDto);

    /**
     * 重新设置用户的角色及管理的部门
     */
    void setRoles(UserRoleReqDto reqDto);

    /**
     * 用户的角色及每个角色管理的部门
     */
    List<UserRoleRespDto> userRoleDetail(UserRoleReqDto reqDto);

    /**
     * Takes the old and new passwords as plain strings with no user id.
     */
    void modPassword(String oldPassword, String newPassword);

    /**
     * 校验当前用户的原密码，错误时累计错误次数
     */
    PasswordVerifyRespDto verifyPassword(String oldPassword);

    /**
     * 当前用户账号是否已禁用
     */
    UserStatusRespDto queryStatus();
}
