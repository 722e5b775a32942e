/*
 * Manages user records scoped to a business (bizId) through UserMapper: lookups by id, node or
 * login name, a paged list, creation, deletion, node reassignment and password reset. The paged
 * list combines two scopes. One is the set of users the caller may manage: the caller plus
 * everyone under the nodes it manages, with descendants added via NodeService. The other is an
 * optional node-subtree filter; each row is then decorated with node, creator and updater names.
 * Deletion and reassignment first check, through checkUsersOfBiz, that the users belong to the
 * request's bizId. New and reset users get a default password derived from the mobile, which also
 * serves as the login name.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.assistant.dao.dto.UserQueryParams;
import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.OrganizationMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.common.utils.PasswordSaltUtil;
import cn.mirevo.teach.permission.dto.request.UserModReqDto;
import cn.mirevo.teach.uc.common.ErrorCode;
import cn.mirevo.teach.uc.dto.req.UserAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserBaseReqDto;
import cn.mirevo.teach.uc.dto.req.UserListReqDto;
import cn.mirevo.teach.uc.dto.resp.PageData;
import cn.mirevo.teach.uc.dto.resp.UserRespDto;
import cn.mirevo.teach.uc.service.NodeService;
import cn.mirevo.teach.uc.service.UcUserService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UcUserServiceImpl implements UcUserService {

    private static final Logger log = LoggerFactory.getLogger(UcUserServiceImpl.class);

    @Resource
    private UserMapper userMapper;
    @Resource
    private NodeService nodeService;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * Returns an empty set without querying when nodeIds is null or empty, so the mapper is only
     * called with at least one id.
     */
    @Override
    public Set<Long> queryUserIdsByNodeIds(Collection<Long> nodeIds) {
        log.info("queryUserIdsByNodeIds,nodeIds:{}", nodeIds);
        if (CollectionUtils.isEmpty(nodeIds)) {
            return Collections.emptySet();
        }
        return userMapper.queryUserIdsByNodeIds(nodeIds);
    }

    /**
     * Ids with no row simply produce no entry, and the output order is whatever selectByIds
     * returns; null or empty input returns an empty list without a query.
     */
    @Override
    public List<UserRespDto> getUsersByIds(Collection<Long> userIds) {
        log.info("getUsersByIds,userIds:{}", userIds);
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }

        List<User> users = userMapper.selectByIds(userIds);
        if (CollectionUtils.isEmpty(users)) {
            return Collections.emptyList();
        }
        List<UserRespDto> userRespDtos = Lists.newArrayListWithCapacity(users.size());
        for (User user : users) {
            UserRespDto userRespDto = new UserRespDto();
            userRespDtos.add(userRespDto);
            userRespDto.setId(user.getId());
            userRespDto.setAvatar(user.getAvatar());
            userRespDto.setMobile(user.getMobile());
            userRespDto.setName(user.getName());
            userRespDto.setNodeId(user.getNodeId());
            userRespDto.setBizId(user.getBizId());
        }
        return userRespDtos;
    }

    @Override
    public PageData<List<UserRespDto>> list(UserListReqDto reqDto) {
        log.info("userList,reqDto:{}", reqDto);
        reqDto.validateParams();
        PageData<List<UserRespDto>> pageData =  new PageData<>();
        pageData.setPageDto(reqDto.getPageDto());

        //按用户直接管理查询
        Set<Long> manageUserIds = Sets.newHashSet();
        // The caller's own id is always added, so the manageable set is never empty even when no
        // managed nodes are given.
        manageUserIds.add(reqDto.getUserId());

        //按机构管理查询
        Set<Long> manageNodeIds = null;
        // Managed nodes are widened to their descendants; e.g. managing node 10 with descendants
        // 11 and 12 makes users on 10, 11 and 12 manageable. With no managed nodes, manageNodeIds
        // stays null and only the caller's id is used.
        if (CollectionUtils.isNotEmpty(reqDto.getManageNodeIds())) {
            manageNodeIds = Sets.newHashSet();
            manageNodeIds.addAll(reqDto.getManageNodeIds());
            Set<Long> posterityIds = nodeService.getPosterityIds(reqDto.getManageNodeIds(), reqDto.getBizId());
            if (CollectionUtils.isNotEmpty(posterityIds)) {
                manageNodeIds.addAll(posterityIds);
            }
        }
        if (CollectionUtils.isNotEmpty(manageNodeIds)) {
            Set<Long> userIds = userMapper.queryUserIdsByNodeIds(manageNodeIds);
            if (CollectionUtils.isNotEmpty(userIds)) {
                manageUserIds.addAll(userIds);
            }
        }

        //按机构查询
        Long nodeId = reqDto.getNodeId();
        Set<Long> queryNodeIds = null;
        // The optional node filter is widened to its whole subtree the same way; a null nodeId
        // leaves queryNodeIds null, and that null is what goes into the query params.
        if (Objects.nonNull(nodeId)) {
            queryNodeIds = Sets.newHashSet();
            queryNodeIds.add(nodeId);
            Set<Long> nodeIds = nodeService.getPosterityIds(reqDto.getNodeId(), reqDto.getBizId());
            if (CollectionUtils.isNotEmpty(nodeIds)) {
                queryNodeIds.addAll(nodeIds);
            }
        }

        UserQueryParams userQueryParams = convertFromUserListReqDto(reqDto, manageUserIds, queryNodeIds);
        List<User> users = userMapper.queryUserByQueryParams(userQueryParams);
        // With no rows the page comes back without data and with its count untouched; the count
        // query runs only when the page has rows.
        if (CollectionUtils.isEmpty(users)) {
            return pageData;
        }
        int count = userMapper.getCountByQueryParams(userQueryParams);
        reqDto.getPageDto().setCount(count);
        // Creator and updater ids are merged into one set so a single selectByIds fetches every
        // name needed; a user who is both creator and updater is fetched once.
        Set<Long> creatorAndUpdatorIds = users.stream().map(User::getCreatorId).collect(Collectors.toSet());
        creatorAndUpdatorIds.addAll(users.stream().map(User::getUpdatorId).collect(Collectors.toSet()));
        List<User> creatorAndUpdator = userMapper.selectByIds(creatorAndUpdatorIds);
        Set<Long> nodeIds = users.stream().map(User::getNodeId).collect(Collectors.toSet());

        //查询响应的机构名称
        Map<Long, String> nodeId2NameMap = organizationMapper.selectIdAndNameByIds(nodeIds);
        buildResult(users, creatorAndUpdator, nodeId2NameMap, pageData);
        return pageData;
    }

    @Override
    public int add(UserAddReqDto reqDto) {
        log.info("addUser,reqDto:{}", reqDto);
        reqDto.validateParams();
        // The mobile is used as the login name for the existence check. The method returns 0 after
        // inserting, or the USER_IS_EXISTS code without writing anything.
        User existUser = userMapper.getUserInfoByLoginName(reqDto.getMobile());
        if (existUser == null) {
            User user = convertFromUserAddReqDto(reqDto);
            // The initial password is the hash of mobile.substring(5) salted with the mobile; for
            // an 11-digit mobile that is its last six digits. A mobile shorter than five
            // characters throws StringIndexOutOfBoundsException.
            user.setPassword(PasswordSaltUtil.encryPassword(reqDto.getMobile(), reqDto.getMobile().substring(5)));
            userMapper.insert(user);
            return 0;
        }
        return ErrorCode.USER_IS_EXISTS.getCode();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void del(UserBaseReqDto reqDto) {
        log.info("delUser,reqDto:{}", reqDto);
        reqDto.validateParams();
        // The ownership check runs before the delete inside one transaction, so a
        // BusinessException from it means no delete is issued.
        checkUsersOfBiz(Collections.singletonList(reqDto.getUserId()), reqDto.getBizId());
        userMapper.deleteUserByUserId(reqDto.getUserId(), reqDto.getOperatorId());
    }

    @Override
    public void resetPassword(UserBaseReqDto reqDto) {
        log.info("reset password, params={}", reqDto);
        reqDto.validateParams();
        User user = userMapper.selectById(reqDto.getUserId());
        // A missing user and a user of another business raise the same error, so callers cannot
        // tell them apart.
        if (user == null || !reqDto.getBizId().equals(user.getBizId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户不存在");
        }

        // Resets to the same default as add, the mobile from index 5 on, salted with the mobile;
        // the account is then re-enabled and its password error counter zeroed.
        userMapper.updateUserPassword(reqDto.getBizId(), reqDto.getUserId(),
                PasswordSaltUtil.encryPassword(user.getMobile(), user.getMobile().substring(5)),
                reqDto.getOperatorId());

        userMapper.updateDisabled(reqDto.getUserId(), 0);
        userMapper.updatePasswordErrorTimes(reqDto.getUserId(), 0);
    }

    @Override
    public void mod(UserModReqDto reqDto) {
        log.info("mod user with params ={}", reqDto);
        reqDto.validate();
        // Every found user must belong to bizId before all of them are moved to the single target
        // node.
        checkUsersOfBiz(reqDto.getUserIds(), reqDto.getBizId());
        userMapper.updateUserNodeByIds(reqDto.getUserIds(), reqDto.getNodeId(), reqDto.getOperatorId());
    }

    @Override
    public List<UserRespDto> queryUserByNodeIds(Collection<Long> nodeIds) {
        log.info("queryUserByNodeIds, nodeIds:{}", nodeIds);
        if (CollectionUtils.isEmpty(nodeIds)) {
            return Collections.emptyList();
        }

        List<User> users = userMapper.queryUserByNodeIds(nodeIds);
        if (CollectionUtils.isEmpty(users)) {
            return Collections.emptyList();
        }
        List<UserRespDto> userRespDtos = Lists.newArrayListWithCapacity(users.size());
        for (User user : users) {
            // Unlike getUsersByIds, these responses carry only id, name and bizId.
            UserRespDto userRespDto = convertFromUser(user);
            userRespDtos.add(userRespDto);
        }
        return userRespDtos;
    }

    @Override
    public Set<Long> getUserIdsByQuery(String query, Long bizId) {
        log.info("getUserIdsByQuery,query:{}, bizId:{}", query,bizId);
        return userMapper.getUserIdsByQuery(query, bizId);
    }

    @Override
    public UserRespDto getUserInfoByLoginName(String loginName) {
        log.info("getUserInfoByLoginName,loginName:{}", loginName);
        UserRespDto userRespDto =  null;
        // Returns null for a blank login name and for a name with no matching user.
        if(StringUtils.isBlank(loginName)){
            return userRespDto;
        }
        User user = userMapper.getUserInfoByLoginName(loginName);
        if(Objects.isNull(user)){
            return userRespDto;
        }
        BusinessCustomer businessCustomer  = businessCustomerMapper.queryByBusinessCustomerId(user.getBizId());

        userRespDto = new UserRespDto();
        userRespDto.setId(user.getId());
        userRespDto.setName(user.getName());
        userRespDto.setBizId(user.getBizId());
        userRespDto.setMobile(user.getMobile());
        userRespDto.setNodeId(user.getNodeId());
        // When the business customer is found, its name is added and bizId is taken from the
        // customer record; otherwise bizName stays unset and bizId comes from the user.
        if(Objects.nonNull(businessCustomer)){
            userRespDto.setBizName(businessCustomer.getName());
            userRespDto.setBizId(businessCustomer.getId());
        }
        return userRespDto;
    }

    /**
     * 被操作的用户须属于当前商户
     */
    private void checkUsersOfBiz(Collection<Long> userIds, Long bizId) {
        // A fetched user whose bizId differs from the given one, including a user with a null
        // bizId, triggers the error.
        if (userMapper.selectByIds(userIds).stream().anyMatch(user -> !bizId.equals(user.getBizId()))) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户不存在");
        }
    }

    private UserQueryParams convertFromUserListReqDto(UserListReqDto reqDto, Set<Long> manageUserIds, Set<Long> queryNodeIds) {
        UserQueryParams userQueryParams = new UserQueryParams();
        userQueryParams.setBizId(reqDto.getBizId());
        userQueryParams.setNodeIds(queryNodeIds);
        // The same manageUserIds set is passed as both userIds and manageUserIds.
        userQueryParams.setUserIds(manageUserIds);
        userQueryParams.setQuery(reqDto.getQuery());
        userQueryParams.setManageUserIds(manageUserIds);
        // Offset is (pageNum − 1) × pageSize; e.g. page 3 with size 20 gives offset 40 and limit
        // 20.
        userQueryParams.setOffset((reqDto.getPageDto().getPageNum() - 1) * reqDto.getPageDto().getPageSize());
        userQueryParams.setLimit(reqDto.getPageDto().getPageSize());
        return userQueryParams;
    }


    private void buildResult(List<User> users, List<User> creatorAndUpdators, Map<Long, String> nodeId2NameMap, PageData<List<UserRespDto>> pageData) {
        List<UserRespDto> userRespDtos = Lists.newArrayListWithCapacity(users.size());
        // Names are resolved by id; a creator, updater or node missing from the lookups leaves
        // that name null while ids and times are still copied.
        Map<Long, User> id2UserMap = creatorAndUpdators.stream().collect(Collectors.toMap(
                User::getId, Functions.identity()));
        for (User user : users) {
            UserRespDto userRespDto = new UserRespDto();
            userRespDtos.add(userRespDto);
            userRespDto.setId(user.getId());
            userRespDto.setName(user.getName());
            userRespDto.setNodeId(user.getNodeId());
            if (nodeId2NameMap.containsKey(user.getNodeId())) {
                userRespDto.setNodeName(nodeId2NameMap.get(user.getNodeId()));
            }
            userRespDto.setMobile(user.getMobile());
            userRespDto.setCreatorId(user.getCreatorId());
            userRespDto.setCreateTime(user.getCreateTime());
            if (id2UserMap.containsKey(user.getCreatorId())) {
                userRespDto.setCreatorName(id2UserMap.get(user.getCreatorId()).getName());
            }
            userRespDto.setUpdatorId(user.getUpdatorId());
            userRespDto.setUpdateTime(user.getUpdateTime());
            if (id2UserMap.containsKey(user.getUpdatorId())) {
                userRespDto.setUpdatorName(id2UserMap.get(user.getUpdatorId()).getName());
            }
        }
        pageData.setData(userRespDtos);
    }

    private User convertFromUserAddReqDto(UserAddReqDto reqDto) {
        User user = new User();
        user.setBizId(reqDto.getBizId());
        user.setName(reqDto.getName());
        user.setMobile(reqDto.getMobile());
        user.setNodeId(reqDto.getNodeId());
        // Creator and updater are both the requesting user, with both timestamps set to now.
        user.setCreatorId(reqDto.getUserId());
        user.setCreateTime(new Date());
        user.setUpdatorId(reqDto.getUserId());
        user.setUpdateTime(new Date());
        // isSystem 0 keeps the new user among those authenticationUser in UserSessionServiceImpl
        // can match.
        user.setIsSystem(NumberUtils.INTEGER_ZERO);
        return user;
    }

    private UserRespDto convertFromUser(User user) {
        UserRespDto userRespDto = new UserRespDto();
        userRespDto.setBizId(user.getBizId());
        userRespDto.setId(user.getId());
        userRespDto.setName(user.getName());
        return userRespDto;
    }
}
