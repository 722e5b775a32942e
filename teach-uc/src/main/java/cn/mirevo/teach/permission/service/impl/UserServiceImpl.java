/*
 * Serves user management for the logged-in operator's business: paging users with their role
 * names, handing add, modify, delete and password reset to the UC user service, replacing a user's
 * role assignments, and listing a user's roles with their managed org nodes. Seven of the public
 * methods first call baseValidate. They stamp the returned business id and operator id onto the
 * request before passing it on. The password-change, password-verify and status methods instead
 * read the current user directly and share the user row's passwordErrorTimes counter and disabled
 * flag, both checked against MAX_ERROR_TIMES.
 */
package cn.mirevo.teach.permission.service.impl;

import cn.mirevo.teach.assistant.dao.dto.RoleQueryParams;
import cn.mirevo.teach.assistant.dao.entity.Role;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.entity.UserRole;
import cn.mirevo.teach.assistant.dao.mapper.RoleMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserRoleMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.service.UserRoleCommonService;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.PasswordSaltUtil;
import cn.mirevo.teach.permission.dto.request.UserModReqDto;
import cn.mirevo.teach.permission.dto.request.UserRoleReqDto;
import cn.mirevo.teach.permission.dto.response.PasswordVerifyRespDto;
import cn.mirevo.teach.permission.dto.response.RoleSimpleInfoDto;
import cn.mirevo.teach.permission.dto.response.UserListRespDto;
import cn.mirevo.teach.permission.dto.response.UserStatusRespDto;
import cn.mirevo.teach.permission.service.UserService;
import cn.mirevo.teach.uc.common.ErrorCode;
import cn.mirevo.teach.uc.dto.req.UserAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserBaseReqDto;
import cn.mirevo.teach.uc.dto.req.UserListReqDto;
import cn.mirevo.teach.uc.dto.resp.PageData;
import cn.mirevo.teach.uc.dto.resp.UserRespDto;
import cn.mirevo.teach.uc.service.UcOrgService;
import cn.mirevo.teach.uc.service.UcUserService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.lang.BeanUtil;
import com.kuaike.skynet.manager.common.dto.resp.UserRoleRespDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
    @Autowired
    private UcUserService ucUserService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private UcOrgService ucOrgService;
    @Autowired
    private UserRoleMapper userRoleMapper;
    @Autowired
    private RoleMapper roleMapper;
    @Autowired
    private UserMapper userMapper;

    /**
     * Failed-password threshold. When a wrong password raises the counter to 8, the account's
     * disabled flag is set to 1. Both password methods refuse any further attempt once the counter
     * is 8 or more or the account is disabled, and queryStatus reports such an account as
     * disabled.
     */
    private static final Integer MAX_ERROR_TIMES = 8;

    @Override
    public List<UserListRespDto> list(UserListReqDto reqDto) {
        // Fails with IllegalArgumentException before any logging if there is no logged-in user or
        // it has no business id.
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("userList,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(),
                currentUserInfo.getCorpId());
        Preconditions.checkArgument(Objects.nonNull(reqDto.getPageDto()), "分页参数不能为空");
        // The operator id, business id and the node ids this operator may manage all go to the UC
        // list call, which does the paging and filtering.
        reqDto.setUserId(currentUserInfo.getId());
        reqDto.setBizId(currentUserInfo.getBizId());
        // 当前用户可管理节点
        reqDto.setManageNodeIds(userRoleCommonService.getManageNodeIds());
        PageData<List<UserRespDto>> pageData = ucUserService.list(reqDto);
        // A null page or an empty page ends here, so the role queries below never run with an
        // empty id list.
        if (Objects.isNull(pageData) || CollectionUtils.isEmpty(pageData.getData())) {
            return Collections.emptyList();
        }
        // Copies the page info returned by UC back onto the caller's request object, so the caller
        // sees the resolved paging such as totals.
        reqDto.setPageDto(pageData.getPageDto());
        List<UserRespDto> userRespDtos = pageData.getData();
        List<Long> userIds = userRespDtos.stream().map(UserRespDto::getId).collect(Collectors.toList());
        // 组装用户所属角色关联信息
        List<UserRole> userRoles = userRoleMapper.selectByUserIds(userIds);
        // Builds a set of role ids per user, so repeated rows for the same role collapse into one.
        // For example, rows (u1,r1),(u1,r1),(u1,r2) give u1 → {r1, r2}. Users without any rows are
        // absent from the map.
        Map<Long, Set<Long>> userRoleMap = userRoles.stream().collect(
                Collectors.groupingBy(UserRole::getUserId, Collectors.mapping(UserRole::getRoleId, Collectors.toSet())));

        List<Long> roleIds = userRoles.stream().map(UserRole::getRoleId).collect(Collectors.toList());

        // Resolves role names in one query. The id list may repeat ids; a role missing here keeps
        // a null name in the result.
        Map<Long, String> roleId2NameMap = roleMapper.selectIdAndNameByIds(roleIds);

        return buildUserListResult(userRespDtos, userRoleMap, roleId2NameMap);
    }

    @Override
    public void add(UserAddReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("addUser,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(),
                currentUserInfo.getCorpId());
        reqDto.setBizId(currentUserInfo.getBizId());
        reqDto.setUserId(currentUserInfo.getId());
        reqDto.validateParams();
        // UC reports failure through the returned int. A positive value is mapped through
        // ErrorCode to a business error message, and zero or a negative value counts as success.
        int code = ucUserService.add(reqDto);

        if (code > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, ErrorCode.fromCode(code).getMessage());
        }
    }

    @Override
    public void mod(UserModReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("modUser,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(),
                currentUserInfo.getCorpId());
        reqDto.setBizId(currentUserInfo.getBizId());
        // The operator id is recorded on the request. The target user comes from the request
        // itself.
        reqDto.setOperatorId(currentUserInfo.getId());
        ucUserService.mod(reqDto);
    }

    @Override
    public void del(UserBaseReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("delUser,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(),
                currentUserInfo.getCorpId());
        reqDto.setBizId(currentUserInfo.getBizId());
        reqDto.setOperatorId(currentUserInfo.getId());
        // Validation runs after bizId and operatorId are set, so it sees the stamped values.
        reqDto.validateParams();
        ucUserService.del(reqDto);
    }

    @Override
    public void resetPassword(UserBaseReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("resetPassword,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(),
                currentUserInfo.getCorpId());
        reqDto.setBizId(currentUserInfo.getBizId());
        reqDto.setOperatorId(currentUserInfo.getId());
        ucUserService.resetPassword(reqDto);
    }

    @Override
    public void setRoles(UserRoleReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("setRoles,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(),
                currentUserInfo.getCorpId());
        // Rejects a user stored under a different business with the same message as a missing
        // user.
        reqDto.validate();
        // 只能设置本商户用户的角色
        User user = userMapper.selectById(reqDto.getUserId());
        if (Objects.nonNull(user) && !currentUserInfo.getBizId().equals(user.getBizId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户不存在");
        }
        // 删除用户角色数据
        userRoleMapper.deleteByUserId(reqDto.getUserId());
        // add
        List<UserRole> userRoleList = reqDto.to(currentUserInfo.getId(), currentUserInfo.getBizId());
        if (CollectionUtils.isNotEmpty(userRoleList)) {
            userRoleMapper.insertBatch(userRoleList);
        }
    }

    @Override
    public List<UserRoleRespDto> userRoleDetail(UserRoleReqDto reqDto) {
        // 根据用户id获取角色id，获取角色名称，以及用户管理的节点详情
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("userRoleDetail,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        // Unlike list, only the user id is required here. Rows are read with is_deleted = 0.
        Preconditions.checkArgument(Objects.nonNull(reqDto.getUserId()), "用户id不能为空");
        // 根据用户id查询管理的节点id以及角色id
        QueryWrapper<UserRole> query = new QueryWrapper<>();
        query.eq("user_id", reqDto.getUserId());
        query.eq("is_deleted", NumberUtils.INTEGER_ZERO);
        List<UserRole> userRoles = userRoleMapper.selectList(query);
        if (CollectionUtils.isEmpty(userRoles)) {
            return Lists.newArrayList();
        }
        // 角色id，关联的节点IDSet
        Map<Long, Set<Long>> roleNodeMap = userRoles.stream()
                .filter(userRole -> userRole.getManageNodeId() != null)
                .collect(Collectors.groupingBy(UserRole::getRoleId, Collectors.mapping(UserRole::getManageNodeId, Collectors.toSet())));
        // 根据角色ID查询角色信息
        List<Long> roleIds = userRoles.stream().map(UserRole::getRoleId).collect(Collectors.toList());
        RoleQueryParams queryParam = new RoleQueryParams();
        queryParam.setIds(roleIds);
        // Restricting the role query to the operator's business drops roles owned by other
        // businesses, even if the user has rows for them.
        queryParam.setBizId(currentUserInfo.getBizId());
        // Result order follows this hash map, not the order of the role rows.
        Map<Long, Role> roleMap = roleMapper.queryList(queryParam).stream().collect(Collectors.toMap(Role::getId, Function.identity()));
        List<UserRoleRespDto> result = Lists.newArrayList();
        for (Map.Entry<Long, Role> entry : roleMap.entrySet()) {
            Role role = entry.getValue();
            if (role == null) {
                continue;
            }
            UserRoleRespDto dto = new UserRoleRespDto();
            dto.setRoleId(role.getId());
            dto.setRoleName(role.getName());
            // 角色管理节点信息
            Set<Long> manageNodeIdSet = MapUtils.getObject(roleNodeMap, role.getId());
            List<Node> manageNodeList = new ArrayList<>();
            // Node details are looked up only for a non-empty id set, and only a non-empty lookup
            // is copied in.
            if (CollectionUtils.isNotEmpty(manageNodeIdSet) && CollectionUtils.isNotEmpty(
                    ucOrgService.getNodeWithoutChildren(currentUserInfo.getBizId(), manageNodeIdSet))) {
                manageNodeList.addAll(ucOrgService.getNodeWithoutChildren(currentUserInfo.getBizId(), manageNodeIdSet));
            }
            dto.setManageNodeList(manageNodeList);
            dto.setManageNodeIdSet(manageNodeIdSet);
            result.add(dto);
        }
        return result;
    }


    @Override
    public void modPassword(String oldPassword, String newPassword) {
        // Reads the login directly instead of through baseValidate, so no business id is required.
        // The user row is assumed to exist.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("mod password with operatorId={}", currentUser.getId());
        Preconditions.checkArgument(StringUtils.isNotBlank(oldPassword), "原始密码为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(newPassword), "新密码为空");
        // Length bounds are inclusive: 6 and 16 characters pass, 5 and 17 fail.
        Preconditions.checkArgument(newPassword.length() >= 6 
                        && newPassword.length() <= 16, "密码位数6-16位");
        User user = userMapper.selectById(currentUser.getId());
        // The old password is checked only while the account is enabled and the counter is below
        // 8. Otherwise the account-disabled error is thrown without comparing anything.
        if (!user.getDisabled().equals(NumberUtils.INTEGER_ONE) && user.getPasswordErrorTimes() < MAX_ERROR_TIMES) {
            // Stored passwords are hashes derived from the mobile number plus the plain text, so
            // the old password is hashed the same way and compared.
            if (!PasswordSaltUtil.encryPassword(user.getMobile(), oldPassword).equals(user.getPassword())) {
                Integer passwordErrorTimes = user.getPasswordErrorTimes();
                userMapper.updatePasswordErrorTimes(user.getId(), passwordErrorTimes + 1);
                // Counter stored as 7 plus this failure gives 8, which disables the account in the
                // same call before the error is thrown.
                if (passwordErrorTimes + 1 >= MAX_ERROR_TIMES) {
                    userMapper.updateDisabled(user.getId(), 1);
                }
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "原始密码错误");
            }
            // The new hash uses the same mobile-based derivation. The user is passed as both the
            // target and the operator.
            userMapper.updateUserPassword(currentUser.getBusinessCustomerId(), currentUser.getId(), 
                    PasswordSaltUtil.encryPassword(user.getMobile(), newPassword), currentUser.getId());
            // A successful change resets the failure counter to 0.
            userMapper.updatePasswordErrorTimes(user.getId(), 0);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "账户已被禁用，请联系管理员重置密码");
        }
    }

    @Override
    public PasswordVerifyRespDto verifyPassword(String oldPassword) {
        Long userId = LoginUtils.getCurrentUser().getId();
        log.info("verify password with operatorId={}", userId);
        PasswordVerifyRespDto dto = new PasswordVerifyRespDto();
        // A blank password returns correct=false without reading the user or counting a failure.
        if (StringUtils.isBlank(oldPassword)) {
            dto.setCorrect(false);
            return dto;
        }
        User user = userMapper.selectById(userId);
        // Same gate as modPassword: a disabled or locked account throws instead of returning a
        // result.
        if (!NumberUtils.INTEGER_ONE.equals(user.getDisabled()) && user.getPasswordErrorTimes() < MAX_ERROR_TIMES) {
            if (!PasswordSaltUtil.encryPassword(user.getMobile(), oldPassword).equals(user.getPassword())) {
                dto.setCorrect(false);
                Integer passwordErrorTimes = user.getPasswordErrorTimes();
                userMapper.updatePasswordErrorTimes(userId, passwordErrorTimes + 1);
                if (passwordErrorTimes + 1 >= MAX_ERROR_TIMES) {
                    userMapper.updateDisabled(userId, 1);
                }
                // Reports the updated count. For example, stored 3 followed by a wrong password
                // returns errorTimes 4.
                dto.setErrorTimes(passwordErrorTimes + 1);
            } else {
                dto.setCorrect(true);
                dto.setErrorTimes(0);
                // A correct password clears any earlier failures, so verifying also unlocks the
                // counter progress toward lockout.
                userMapper.updatePasswordErrorTimes(userId, 0);
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "账户已被禁用，请联系管理员重置密码");
        }
        return dto;
    }

    @Override
    public UserStatusRespDto queryStatus() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前登录人信息不能为空");
        UserStatusRespDto respDto = new UserStatusRespDto();
        // Starts as disabled, so a missing user row is reported as disabled.
        respDto.setDisabled(true);
        User user = userMapper.selectById(currentUserInfo.getId());
        // The account counts as enabled only when the flag is exactly 0 and the counter is below
        // 8. This mirrors the gate used by the password methods.
        if (Objects.nonNull(user) && user.getDisabled() == 0 && user.getPasswordErrorTimes() < MAX_ERROR_TIMES) {
            respDto.setDisabled(false);
        }
        return respDto;
    }

    /**
     * Keeps the page order returned by UC and builds one entry per user.
     */
    private List<UserListRespDto> buildUserListResult(List<UserRespDto> userRespDtos,
            Map<Long, Set<Long>> userRoleMap, Map<Long, String> roleId2NameMap) {
        List<UserListRespDto> userListRespDtos = Lists.newArrayListWithExpectedSize(userRespDtos.size());
        for (UserRespDto userRespDto : userRespDtos) {
            UserListRespDto userListRespDto = BeanUtil.convert(userRespDto, UserListRespDto.class);
            userListRespDtos.add(userListRespDto);
            // Users with no role rows keep whatever roles value the bean conversion produced.
            if (Objects.nonNull(userRoleMap) && userRoleMap.containsKey(userRespDto.getId())) {
                Set<Long> roleIds = userRoleMap.get(userRespDto.getId());
                List<RoleSimpleInfoDto> roleSimpleInfoDtos = Lists.newArrayListWithExpectedSize(roleIds.size());
                for (Long roleId : roleIds) {
                    RoleSimpleInfoDto roleSimpleInfoDto = new RoleSimpleInfoDto();
                    roleSimpleInfoDtos.add(roleSimpleInfoDto);
                    roleSimpleInfoDto.setId(roleId);
                    // A role id without a name entry still appears, with only its id set.
                    if (MapUtils.isNotEmpty(roleId2NameMap) && roleId2NameMap.containsKey(roleId)) {
                        roleSimpleInfoDto.setName(roleId2NameMap.get(roleId));
                    }
                }
                userListRespDto.setRoles(roleSimpleInfoDtos);
            }
            // Every entry gets an empty bindWeworkAccounts list, whatever the conversion copied.
            userListRespDto.setBindWeworkAccounts(Lists.newArrayList());
        }
        return userListRespDtos;
    }


    /**
     * Gets the logged-in user for the management methods and requires both the user and its
     * business id. A failure throws IllegalArgumentException, carrying the given message, from
     * Guava Preconditions.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        return currentUserInfo;
    }

}
