/*
 * Serves a business's department tree: listing it with per-node editable flags, paging a subtree
 * with user counts and creator/updater names, and adding, editing and deleting departments. Every
 * write first checks that the target sits inside the caller's managed nodes or their descendants,
 * computed by NodeService, whose per-business tree cache is cleared before those checks and after
 * each write so later reads see the change. Edits are serialized per business with a Redis lock
 * and reject any new parent inside the moved subtree. Write methods return 0 on success or a
 * positive ErrorCode code when a rule is broken.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.assistant.dao.dto.OrgModParams;
import cn.mirevo.teach.assistant.dao.dto.OrgQueryParams;
import cn.mirevo.teach.assistant.dao.entity.Organization;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.mapper.OrganizationMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.common.service.UserRoleCommonService;
import cn.mirevo.teach.common.utils.RedisDistributedLock;
import cn.mirevo.teach.uc.common.ErrorCode;
import cn.mirevo.teach.uc.dto.req.OrgAddReqDto;
import cn.mirevo.teach.uc.dto.req.OrgDelReqDto;
import cn.mirevo.teach.uc.dto.req.OrgManagerReqDto;
import cn.mirevo.teach.uc.dto.req.OrgModReqDto;
import cn.mirevo.teach.uc.dto.req.OrgReqDto;
import cn.mirevo.teach.uc.dto.resp.OrgManagerRespDto;
import cn.mirevo.teach.uc.dto.resp.OrgWithNum;
import cn.mirevo.teach.uc.dto.resp.PageData;
import cn.mirevo.teach.uc.service.NodeService;
import cn.mirevo.teach.uc.service.UcOrgService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.dto.resp.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class UcOrgServiceImpl implements UcOrgService {

    private static final Logger log = LoggerFactory.getLogger(UcOrgServiceImpl.class);

    @Autowired
    private OrganizationMapper organizationMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private NodeService nodeService;

    /**
     * Prepended to the business id to form the Redis lock key used by modNode, so locks are per
     * business.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Autowired
    private RedisDistributedLock redisLock;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Loads the business's departments, marks each one disabled unless it is in the caller's
     * manageable set, then folds the flat list into trees. The manageable set is the request's
     * managed ids plus the user's own node, expanded to descendants by NodeService.
     */
    @Override
    public List<OrgWithNum> list(OrgReqDto orgReqDto) {
        log.info("query all orgs with params:{}", orgReqDto);
        /* 数值权限判断流程:
              根据用户自身的管理节点id和用户分配的管理节点id,获取到所有的可管理的节点id
              再根据可管理的节点id获取到所有的组织
              组织id清单如果再可管理的节点id中则允许操作,否则不允许
         */
        Set<Long> manageNodeIdSet = orgReqDto.getManagerOrgIds();
        // 根据userId获取关联的管理的节点id
        User user = userMapper.queryUserById(orgReqDto.getUserId());
        // The request's set is copied, or replaced by an empty one when null, so adding the user's
        // node below never changes the caller's collection.
        if (manageNodeIdSet == null) {
            manageNodeIdSet = new HashSet<>();
        } else {
            manageNodeIdSet = new HashSet<>(manageNodeIdSet);
        }
        // A user's own department counts as managed even when it was not assigned as a managed
        // node.
        if (user != null && user.getNodeId() != null) {
            manageNodeIdSet.add(user.getNodeId());
        }
        // 根据nodeId获取所有的可操作的下级节点id
        manageNodeIdSet = nodeService.getPosterityIds(manageNodeIdSet, orgReqDto.getBizId());

        //查询所有组织，或者部分组织信息
        List<Organization> orgList;
        // With symbol "2" only the manageable departments are loaded; any other value loads every
        // department of the business.
        if ("2".equals(orgReqDto.getOrgSymbol())) {
            OrgQueryParams queryParams = new OrgQueryParams();
            queryParams.setBizId(orgReqDto.getBizId());
            queryParams.setIds(manageNodeIdSet);
            orgList = organizationMapper.queryOrgByIds(queryParams);
        } else{
            orgList = organizationMapper.selectByBizId(orgReqDto.getBizId());
        }
        // 遍历组织清单,判断是否是可编辑的
        List<OrgWithNum> nodeList = Lists.newArrayList();
        for (Organization org : orgList) {
            // Departments outside the manageable set are still returned, just flagged disabled by
            // from.
            nodeList.add(from(org, manageNodeIdSet));
        }
        // 构建组织清单树
        List<OrgWithNum> result;
        // Symbol "1" builds partial trees; every other value, "2" included, builds full trees from
        // whatever list was loaded.
        if ("1".equals(orgReqDto.getOrgSymbol())) {
            result = OrgWithNum.buildPartOrgNodeTrees(nodeList);
        } else {
            result = OrgWithNum.buildNodeTrees(nodeList);
        }
        return result;
    }

    /**
     * Returns one page of the chosen department and its descendants, each with its parent's name,
     * its own and subtree user counts, and creator and updater names.
     */
    @Override
    public PageData<List<OrgManagerRespDto>> infoWithChild(OrgManagerReqDto params) {
        log.info("query infoWithChild with params={}", params);
        PageData<List<OrgManagerRespDto>> pageData = new PageData<>();
        pageData.setPageDto(params.getPageDto());
        List<OrgManagerRespDto> managerRespDtoList = Lists.newArrayList();
        // The list is attached before it is filled, so the rows added in the loop below are what
        // the page returns.
        pageData.setData(managerRespDtoList);
        Long queryNodeId = params.getNodeId();
        // With no node given, the query starts at the business's root department.
        if (queryNodeId == null) {
            // 查询根节点
            Organization organization = queryRootNode(params.getBizId());
            queryNodeId = organization.getId();
        }
        Set<Long> queryNodeIds = new HashSet<>();
        // 查询节点及其所有下级节点
        queryNodeIds.add(queryNodeId);
        queryNodeIds.addAll(nodeService.getPosterityIds(queryNodeId, params.getBizId()));
        if (CollectionUtils.isEmpty(queryNodeIds)) {
            return pageData;
        }

        //直接查询当前部门的列表
        OrgQueryParams queryParams = new OrgQueryParams();
        queryParams.setOrgName(params.getOrgName());
        queryParams.setBizId(params.getBizId());
        queryParams.setIds(queryNodeIds);
        queryParams.setPageDto(params.getPageDto());

        // Loads only the current page, filtered by name, within the subtree ids.
        List<Organization> organizationList = organizationMapper.queryOrgByIds(queryParams);

        //设置分页信息
        if (params.getPageDto() != null) {
            // The count uses the same ids and name filter as the page query; the request's page
            // object is the one the response carries, so these counts reach the caller.
            params.getPageDto().setCount(organizationMapper.queryOrgCountByIds(queryParams));
            params.getPageDto().setCurPageCount(organizationList.size());
        }

        //业务员数量
        List<User> userList = userMapper.queryUserByNodeIds(queryNodeIds);
        /** 部门ID与用户列表的映射 */
        Map<Long, List<User>> nodeId2UserMap = userList.stream().collect(Collectors.groupingBy(User::getNodeId));

        //所属上级
        Set<Long> pids = organizationList.stream().map(Organization::getPid).collect(Collectors.toSet());
        // The same params object is reused for parents, so the name filter and paging are cleared;
        // otherwise a parent whose name misses the filter, or falls off the page, would get no
        // name.
        queryParams.setIds(pids);
        queryParams.setOrgName(null);
        queryParams.setPageDto(null);

        List<Organization> parentOrganizationList = organizationMapper.queryOrgByIds(queryParams);
        /** pid与nodeName的映射 */
        Map<Long, String> pid2NameMap = parentOrganizationList.stream()
                .collect(Collectors.toMap(Organization::getId, Organization::getName));
        //创建者 更新者
        Set<Long> operatorUserIds = organizationList.stream().map(Organization::getCreatorId).collect(Collectors.toSet());
        // Creator and updater ids are merged into one lookup; the query includes deleted users so
        // names still resolve for removed accounts.
        operatorUserIds.addAll(organizationList.stream().map(Organization::getUpdatorId).collect(Collectors.toSet()));

        List<User> creatorUserList = userMapper.queryUserByIdsIncludeDeleted(operatorUserIds);
        Map<Long, User> userId2UserMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(creatorUserList)) {
            // On a repeated user id the later row wins instead of toMap throwing.
            userId2UserMap = creatorUserList.stream().collect(Collectors.toMap(User::getId, user -> user,
                    (k1, k2) -> k2));
        }
        //遍历组织列表,构造部门员工信息
        for (Organization org : organizationList) {
            // Users were loaded once for the whole subtree, so each org's counts are computed from
            // that map without further user queries.
            Map<String, Integer> nodeUserNumMap = getNodeUserNum(org.getId(), params.getBizId(), nodeId2UserMap);
            managerRespDtoList.add(buildOrgRespDto(org, pid2NameMap, nodeUserNumMap.get("userNum"),
                    nodeUserNumMap.get("userNumIncudeChild"), userId2UserMap));
        }

        return pageData;
    }

    /**
     * Adds a department under pid: name must be unique among siblings and the parent must be
     * manageable, then the row is inserted and the tree cache cleared so the new node appears in
     * later lookups.
     */
    @Override
    public int addNode(OrgAddReqDto params) {
        log.info("add new nodes with params={}", params);
        params.validate();
        // Each check returns a positive error code on failure, which is returned at once, so
        // nothing is inserted.
        int code = checkAddDepartmentNameRepeat(params.getPid(), params.getName());
        if (code > 0) {
            return code;
        }
        //判断是否有权限操作
        code = checkDepartmentPermission(params.getPid(), params.getBizId(), params.getManageNodeIds());
        if (code > 0) {
            return code;
        }
        Organization organization = convertFromOrgAddReqDto(params);
        organizationMapper.insert(organization);
        // 清除节点缓存
        nodeService.clearCache(params.getBizId());
        return 0;
    }

    /**
     * Renames and/or moves a department; checks name uniqueness, permission on the node and, when
     * it moves, on the new parent, then updates under a per-business lock after rejecting cycles.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    public int modNode(OrgModReqDto params) {
        log.info("mod node with params={}", params);
        params.validate();
        /// 同级下部门名称唯一
        int code = checkModDepartmentNameRepeat(params.getNodeId(), params.getPid(), params.getName());
        if (code > 0) {
            return code;
        }
        //判断是否有权限操作
        code = checkDepartmentPermission(params.getNodeId(), params.getBizId(), params.getManageNodeIds());
        // 移到新的上级部门时，新的上级部门也须在可管理的部门中
        Organization organization = organizationMapper.selectById(params.getNodeId());
        // A move needs permission on both ends: moving node 5 from parent 2 to parent 3 checks 5,
        // then 3. A missing node also falls into the second check.
        if (code == 0 && (organization == null || !params.getPid().equals(organization.getPid()))) {
            code = checkDepartmentPermission(params.getPid(), params.getBizId(), params.getManageNodeIds());
        }
        if (code > 0) {
            return code;
        }
        // 获取redis 锁
        String key = redisKeyPrefix + params.getBizId() + "editOrgName";
        // Serializes edits within one business so two concurrent moves cannot both pass the cycle
        // check against the same old tree.
        redisLock.lock(key, "", 10, 60L, 10L);
        try {
            // Cleared again under the lock so the descendant set reflects edits committed by the
            // previous lock holder.
            nodeService.clearCache(params.getBizId());
            Set<Long> posterityIds = nodeService.getPosterityIds(params.getNodeId(), params.getBizId());
            posterityIds.add(params.getNodeId());
            // Rejects a parent inside the node's own subtree or the node itself: if 7 is a child
            // of 5, moving 5 under 7 or under 5 would form a cycle.
            if (posterityIds.contains(params.getPid())) {
                return ErrorCode.SUP_DEPART_IS_SUB_DEPART.getCode();
            }
            OrgModParams orgModParams = convertFromOrgModReqDto(params);
            //更新nodeName
            organizationMapper.updateOrgNameAndPid(orgModParams);
        } finally {
            // Released in finally so an early return or a failed update never leaves the business
            // key held. Inside a transaction it is released, and the cache cleared, only once the
            // transaction has ended, so the next move reads this one's tree and no reader caches the
            // tree from before the commit.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                // afterCompletion runs on both commit and rollback, so the lock is freed whatever
                // the outcome.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        redisLock.unlock(key);
                        nodeService.clearCache(params.getBizId());
                    }
                });
            } else {
                redisLock.unlock(key);
            }
        }
        // 清除节点缓存
        nodeService.clearCache(params.getBizId());
        return 0;
    }

    /**
     * Deletes only a non-root leaf department of the caller's business that has no users, also
     * removing user management assignments pointing at it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteNode(OrgDelReqDto params) {
        log.info("delete node with params:{}", params);
        params.validateParams();
        //判断是否有权限操作
        int code = checkDepartmentPermission(params.getNodeId(), params.getBizId(), params.getManageNodeIds());
        if (code > 0) {
            return code;
        }
        Organization organization = organizationMapper.selectById(params.getNodeId());
        // A department of another business is reported as not existing, not as forbidden.
        if (Objects.isNull(organization) || !organization.getBusinessCustomerId().equals(params.getBizId())) {
            return ErrorCode.DEPART_NOT_EXIST.getCode();
        }
        // A null or 0 parent marks the root, which can never be deleted.
        if (organization.getPid() == null || organization.getPid().equals(0L)) {
            return ErrorCode.ROOT_DEPART_NOT_DEL.getCode();
        }
        //判断节点下是否有子组织
        nodeService.clearCache(params.getBizId());
        Set<Long> posterityIds = nodeService.getPosterityIds(params.getNodeId(), params.getBizId());
        // The node itself is removed, so anything left means it has child departments.
        posterityIds.remove(params.getNodeId());
        if (CollectionUtils.isNotEmpty(posterityIds)) {
            return ErrorCode.DEPART_HAS_SUB_DEPART.getCode();
        }
        //判断节点下有没有用户
        posterityIds.add(params.getNodeId());
        // At this point the set holds only the node itself, so this checks its own users.
        List<User> users = userMapper.queryUserByNodeIds(posterityIds);
        if (CollectionUtils.isNotEmpty(users)) {
            return ErrorCode.DEPART_HAS_USER.getCode();
        }
        //删除用户分配管理节点权限信息
        userMapper.deleteUserRoleManageNodeByNodeId(params.getNodeId());
        // 删除节点
        organizationMapper.deleteByIds(params.getBizId(), posterityIds);
        // 清除节点缓存
        nodeService.clearCache(params.getBizId());
        return 0;
    }

    /**
     * Null or empty input returns an immutable empty set without calling NodeService, so callers
     * must not add to the result.
     */
    @Override
    public Set<Long> getPosterityIds(Set<Long> manageNodeIds, Long bizId) {
        log.info("getPosterityIds,manageNodeIds:{},bizId:{}", manageNodeIds, bizId);
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            return Collections.emptySet();
        }
        return nodeService.getPosterityIds(manageNodeIds, bizId);
    }

    /**
     * Rejects a null business id or empty id list with IllegalArgumentException; otherwise returns
     * one childless Node per requested id, in the given order, or an empty list when the business
     * has no nodes.
     */
    @Override
    public List<Node> getNodeWithoutChildren(Long bizId, Collection<Long> manageNodeIds) {
        log.info("getNodeWithoutChildren,bizId:{}, manageNodeIds:{}", bizId, manageNodeIds);
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageNodeIds), "管理的部门id不能为空");

        Map<Long, Node> nodeMap = nodeService.getNodeMap(bizId);
        if (MapUtils.isEmpty(nodeMap)) {
            return Collections.emptyList();
        }
        List<Node> nodes = Lists.newArrayListWithCapacity(manageNodeIds.size());
        for (Long nodeId : manageNodeIds) {
            nodes.add(Node.getNodeWithoutChildren(nodeId, nodeMap));
        }

        return nodes;
    }

    @Override
    public Node getNode(Long bizId, Long nodeId) {
        Map<Long, Node> nodeMap = nodeService.getNodeMap(bizId);
        // Null when the node is not in the business's cached tree.
        return nodeMap.get(nodeId);
    }

    /**
     * Copies display fields; disabled is true when the manageable set is empty or does not hold
     * this org's id.
     */
    private OrgWithNum from(Organization org, Set<Long> manageNodeIds) {
        OrgWithNum orgWithNum = new OrgWithNum();
        orgWithNum.setId(org.getId());
        orgWithNum.setName(org.getName());
        orgWithNum.setPid(org.getPid());
        orgWithNum.setSymbol(org.getSymbol());
        orgWithNum.setDisabled(!(CollectionUtils.isNotEmpty(manageNodeIds) && manageNodeIds.contains(org.getId())));
        return orgWithNum;
    }

    private Organization queryRootNode(Long bizId) {
        return organizationMapper.queryRootNode(bizId);
    }

    /**
     * Counts users directly in the node and in the node plus all descendants, from the pre-grouped
     * map. Example: node 1 holds 2 users and its child 4 holds 3, giving userNum 2 and
     * userNumIncudeChild 5.
     */
    private Map<String, Integer> getNodeUserNum(Long nodeId, Long bizId, Map<Long, List<User>> nodeId2UserMap) {
        /** 用户数量 */
        int userNum = 0;
        /** 包含子节点的用户数量 */
        int userNumIncudeChild = 0;

        if (nodeId2UserMap != null) {

            //所在部门员工数量
            List<User> nodeUserList = nodeId2UserMap.get(nodeId);
            userNum = nodeUserList != null ? nodeUserList.size() : 0;

            //子部门员工数量
            int tempNum = 0;
            Set<Long> posterityIds = nodeService.getPosterityIds(nodeId, bizId);
            // The node itself is added so the subtree total includes its own users.
            posterityIds.add(nodeId);
            for (Long id : posterityIds) {
                List<User> childUserList = nodeId2UserMap.get(id);
                if (CollectionUtils.isNotEmpty(childUserList)) {
                    tempNum += childUserList.size();
                }
            }
            userNumIncudeChild = tempNum;
        }
        //数据填入
        Map<String, Integer> resultMap = new HashMap<>(2);
        // These keys must match the spelling read back in infoWithChild, or the caller gets null
        // and unboxing fails.
        resultMap.put("userNum", userNum);
        resultMap.put("userNumIncudeChild", userNumIncudeChild);
        return resultMap;
    }

    /**
     * The parent name stays null when the parent was not loaded, as for the root; creator and
     * updater names stay unset when the user is not in the map.
     */
    private OrgManagerRespDto buildOrgRespDto(Organization org, Map<Long, String> pid2NameMap, int userNum,
                                              int userNumIncludeChild, Map<Long, User> userId2UserMap) {
        OrgManagerRespDto dto = new OrgManagerRespDto();
        dto.setNodeId(org.getId());
        dto.setNodeName(org.getName());
        dto.setPId(org.getPid());
        dto.setPName(MapUtils.getString(pid2NameMap, org.getPid()));
        dto.setUserNum(userNum);
        dto.setUserNumIncludeChild(userNumIncludeChild);
        dto.setCreatorId(org.getCreatorId());
        dto.setCreateTime(org.getCreateTime());
        dto.setUpdatorId(org.getUpdatorId());
        dto.setUpdateTime(org.getUpdateTime());
        dto.setSymbol(org.getSymbol());
        User creator = MapUtils.getObject(userId2UserMap, org.getCreatorId());
        if (creator != null) {
            dto.setCreatorName(creator.getName());
        }
        User updator = MapUtils.getObject(userId2UserMap, org.getUpdatorId());
        if (updator != null) {
            dto.setUpdatorName(updator.getName());
        }
        return dto;
    }

    /**
     * 校验新增的部门名字是否重复
     */
    private int checkAddDepartmentNameRepeat(Long pid, String orgName) {
        // Any existing sibling with this name rejects the add.
        List<Organization> organizationList = organizationMapper.selectByPidAndOrgName(pid, orgName);
        if (CollectionUtils.isNotEmpty(organizationList)) {
            return ErrorCode.DEPART_NAME_REPEAT.getCode();
        }
        return 0;
    }

    /**
     * Clears the cache so every check reads the current tree. The managed ids are added explicitly
     * in case the descendant set omits them. Example: managing {2} with children 5 and 6 allows 2,
     * 5 and 6 and rejects 7.
     */
    private int checkDepartmentPermission(Long nodeId, Long bizId, Set<Long> managerNodeIds) {
        // 判断节点是否在可管理的节点及其下级节点中
        nodeService.clearCache(bizId);
        Set<Long> manageNodeIdSet = nodeService.getPosterityIds(managerNodeIds, bizId);
        manageNodeIdSet.addAll(managerNodeIds);
        if (!manageNodeIdSet.contains(nodeId)) {
            return ErrorCode.USER_ONLY_USE_SELF_MANAGER_DEPART.getCode();
        }
        return 0;
    }

    /**
     * The requesting user is both creator and updater, and both timestamps are set to the current
     * time.
     */
    private Organization convertFromOrgAddReqDto(OrgAddReqDto reqDto) {
        Organization organization = new Organization();
        organization.setName(reqDto.getName());
        organization.setLevel(reqDto.getLevel());
        organization.setPid(reqDto.getPid());
        organization.setCreateTime(new Date());
        organization.setUpdateTime(new Date());
        organization.setSymbol(reqDto.getSymbol());
        organization.setCreatorId(reqDto.getUserId());
        organization.setUpdatorId(reqDto.getUserId());
        organization.setBusinessCustomerId(reqDto.getBizId());
        return organization;
    }


    /**
     * One match is allowed only if it is the node being edited; two or more matches are rejected
     * even when the node is one of them.
     */
    private int checkModDepartmentNameRepeat(Long nodeId, Long pid, String orgName) {
        List<Organization> organizations = organizationMapper.selectByPidAndOrgName(pid, orgName);
        if (CollectionUtils.isNotEmpty(organizations)) {
            if (organizations.size() > 1) {
                return ErrorCode.DEPART_NAME_REPEAT.getCode();
            } else {
                Organization organization = organizations.get(0);
                if (!organization.getId().equals(nodeId)) {
                    return ErrorCode.DEPART_NAME_REPEAT.getCode();
                }
            }
        }
        return 0;
    }

    /**
     * Name and parent are always written together, and the requester is recorded as updater with
     * the current time.
     */
    private OrgModParams convertFromOrgModReqDto(OrgModReqDto orgModReqDto) {
        OrgModParams orgModParams = new OrgModParams();
        orgModParams.setBizId(orgModReqDto.getBizId());
        orgModParams.setId(orgModReqDto.getNodeId());
        orgModParams.setName(orgModReqDto.getName());
        orgModParams.setPid(orgModReqDto.getPid());
        orgModParams.setUpdatorId(orgModReqDto.getUserId());
        orgModParams.setUpdateTime(new Date());
        return orgModParams;
    }

}
