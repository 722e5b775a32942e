/*
 * Exercises the organization-tree services against a running test context. Each test builds a
 * fresh business through newTree, adds departments through UcOrgService, and then checks several
 * things: the returned error codes, the shape of listed trees, descendant lookups, the node map
 * cached in Redis, and what deleting a node removes. Every request helper acts as the business
 * admin and takes its ids from the Tree, so tests differ only in the node and manage ids they
 * pass. signOut runs after each test and clears the operator that newTree stored through
 * LoginUtils.
 */
package cn.mirevo.teach.uc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.Organization;
import cn.mirevo.teach.assistant.dao.entity.UserRole;
import cn.mirevo.teach.assistant.dao.mapper.OrganizationMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserRoleMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.uc.common.ErrorCode;
import cn.mirevo.teach.uc.dto.req.BizReqDto;
import cn.mirevo.teach.uc.dto.req.OrgAddReqDto;
import cn.mirevo.teach.uc.dto.req.OrgDelReqDto;
import cn.mirevo.teach.uc.dto.req.OrgManagerReqDto;
import cn.mirevo.teach.uc.dto.req.OrgModReqDto;
import cn.mirevo.teach.uc.dto.req.OrgReqDto;
import cn.mirevo.teach.uc.dto.req.UserAddReqDto;
import cn.mirevo.teach.uc.dto.resp.OrgManagerRespDto;
import cn.mirevo.teach.uc.dto.resp.OrgWithNum;
import cn.mirevo.teach.uc.dto.resp.PageData;
import cn.mirevo.teach.uc.dto.resp.UserRespDto;
import cn.mirevo.teach.uc.service.BizService;
import cn.mirevo.teach.uc.service.NodeService;
import cn.mirevo.teach.uc.service.UcOrgService;
import cn.mirevo.teach.uc.service.UcUserService;

import com.google.common.collect.ImmutableSet;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.support.TransactionTemplate;

class UcOrgServiceTest extends TeachTestBase {

    @Autowired
    private UcOrgService ucOrgService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private BizService bizService;
    @Autowired
    private UcUserService ucUserService;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private UserRoleMapper userRoleMapper;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;
    /**
     * The tests build the node-map key as this prefix + "allNodes:" + bizId, so they can check and
     * expire the entry the service writes.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @AfterEach
    void signOut() {
        // Removes the operator that newTree set, so a later test on the same thread does not start
        // signed in.
        LoginUtils.currentUser.remove();
    }

    /** A business made through BizService: root, then A and B under it, then A1 under A. */
    private static class Tree {
        /**
         * The root node carries this name, so expected full names are built from it, e.g. name +
         * "-A" for A and name + "-A-A1" for A1.
         */
        String name;
        Long bizId;
        /**
         * Passed as userId in every request, so rights are checked for the admin unless a test
         * swaps in another user.
         */
        Long adminId;
        /**
         * The admin's own node, which the business creation places at the root.
         */
        Long root;
        Long a;
        Long b;
        Long a1;
    }

    /**
     * Builds a new business and then adds A, B and A1 under it, asserting each add returns 0. The
     * departments must be added in this order, because A1 needs A's id, which exists only after A
     * is added.
     */
    private Tree newTree() {
        CurrentUserInfo operator = new CurrentUserInfo();
        operator.setId(1L);
        // The operator with id 1 must be set before bizService.add.
        LoginUtils.setCurrentUser(operator);
        Tree tree = new Tree();
        // System.nanoTime gives each run a distinct business name.
        tree.name = "org" + System.nanoTime();
        BizReqDto bizReq = new BizReqDto();
        bizReq.setName(tree.name);
        // bizService.add returns only the admin's login name, so the admin is looked up by it to
        // get the business id, the admin id and the root node.
        UserRespDto admin = ucUserService.getUserInfoByLoginName(bizService.add(bizReq).getUserName());
        tree.bizId = admin.getBizId();
        tree.adminId = admin.getId();
        tree.root = admin.getNodeId();
        // addNode returns 0 on success and an error code otherwise; passing root as the managed
        // node covers any parent in the tree.
        assertThat(ucOrgService.addNode(addReq(tree, tree.root, "A", tree.root))).isZero();
        assertThat(ucOrgService.addNode(addReq(tree, tree.root, "B", tree.root))).isZero();
        // addNode returns no id, so each new id is read back by name.
        tree.a = nodeId(tree, "A");
        tree.b = nodeId(tree, "B");
        assertThat(ucOrgService.addNode(addReq(tree, tree.a, "A1", tree.root))).isZero();
        tree.a1 = nodeId(tree, "A1");
        return tree;
    }

    /**
     * The varargs become the set of departments the caller claims to manage; ImmutableSet.copyOf
     * drops duplicates, and no ids gives an empty set.
     */
    private OrgAddReqDto addReq(Tree tree, Long pid, String name, Long... manageNodeIds) {
        OrgAddReqDto req = new OrgAddReqDto();
        req.setBizId(tree.bizId);
        req.setPid(pid);
        req.setName(name);
        req.setUserId(tree.adminId);
        req.setManageNodeIds(ImmutableSet.copyOf(manageNodeIds));
        return req;
    }

    /**
     * Claims only the root as managed, which covers every node, so a test that wants a permission
     * refusal overrides the set.
     */
    private OrgModReqDto modReq(Tree tree, Long nodeId, Long pid, String name) {
        OrgModReqDto req = new OrgModReqDto();
        req.setBizId(tree.bizId);
        req.setNodeId(nodeId);
        req.setPid(pid);
        req.setName(name);
        req.setUserId(tree.adminId);
        req.setManageNodeIds(Collections.singleton(tree.root));
        return req;
    }

    /**
     * Calling this with no manage ids gives an empty set, which deleteNode rejects with
     * IllegalArgumentException.
     */
    private OrgDelReqDto delReq(Tree tree, Long nodeId, Long... manageNodeIds) {
        OrgDelReqDto req = new OrgDelReqDto();
        req.setBizId(tree.bizId);
        req.setNodeId(nodeId);
        req.setUserId(tree.adminId);
        req.setManageNodeIds(ImmutableSet.copyOf(manageNodeIds));
        return req;
    }

    /**
     * Reads the rows straight from the mapper, so the cached node map plays no part. It returns
     * the first node with that name, or null if there is none; the names A, B and A1 are distinct
     * within a tree.
     */
    private Long nodeId(Tree tree, String name) {
        return organizationMapper.selectByBizId(tree.bizId).stream().filter(o -> o.getName().equals(name))
                .findFirst().map(Organization::getId).orElse(null);
    }

    /**
     * Adds a user at nodeId as the admin and returns the new id, found by using the mobile as the
     * login name.
     */
    private Long addUser(Tree tree, Long nodeId) {
        // Builds an 11-digit mobile from "13" and nine zero-padded random digits, e.g. 4217 gives
        // "13000004217". A repeated number would make the isZero check fail.
        String mobile = "13" + String.format("%09d", ThreadLocalRandom.current().nextInt(1_000_000_000));
        UserAddReqDto req = new UserAddReqDto();
        req.setBizId(tree.bizId);
        req.setUserId(tree.adminId);
        req.setName("u" + mobile);
        req.setMobile(mobile);
        req.setNodeId(nodeId);
        assertThat(ucUserService.add(req)).isZero();
        return ucUserService.getUserInfoByLoginName(mobile).getId();
    }

    @Test
    void addNodeBuildsTheTreeAndItsLookups() {
        Tree tree = newTree();
        // a sibling with the same name, and a node outside the caller's departments, are refused
        assertThat(ucOrgService.addNode(addReq(tree, tree.root, "A", tree.root))).isEqualTo(ErrorCode.DEPART_NAME_REPEAT.getCode());
        // The manage set {B} does not cover parent A, so the add is refused with a code rather
        // than an exception.
        assertThat(ucOrgService.addNode(addReq(tree, tree.a, "A2", tree.b))).isEqualTo(ErrorCode.USER_ONLY_USE_SELF_MANAGER_DEPART.getCode());
        // A blank name is rejected by an IllegalArgumentException, not by a returned code.
        assertThrows(IllegalArgumentException.class, () -> ucOrgService.addNode(addReq(tree, tree.a, " ", tree.root)));

        OrgReqDto listReq = new OrgReqDto();
        listReq.setBizId(tree.bizId);
        listReq.setUserId(tree.adminId);
        // With no orgSymbol, the list is a single tree rooted at the business root, with children
        // in the order A then B.
        List<OrgWithNum> trees = ucOrgService.list(listReq);
        assertThat(trees).hasSize(1);
        OrgWithNum root = trees.get(0);
        assertThat(root.getId()).isEqualTo(tree.root);
        assertThat(root.getChildren()).extracting(OrgWithNum::getName).containsExactly("A", "B");
        assertThat(root.getChildren().get(0).getChildren()).extracting(OrgWithNum::getId).containsExactly(tree.a1);
        assertThat(root.getDisabled()).isFalse();

        // a user of B manages B only; with symbol "1" the whole business is shown, the rest disabled
        Long userOfB = addUser(tree, tree.b);
        // The new user's own node is B.
        listReq.setUserId(userOfB);
        listReq.setOrgSymbol("1");
        root = ucOrgService.list(listReq).get(0);
        assertThat(root.getDisabled()).isTrue();
        // Only B is enabled: the root and A are shown for context but disabled.
        assertThat(root.getChildren()).extracting(OrgWithNum::getDisabled).containsExactly(true, false);
        // managed departments given by the caller count too
        listReq.setManagerOrgIds(Collections.singleton(tree.a));
        root = ucOrgService.list(listReq).get(0);
        // With A also given as managed, A is enabled, and so is its child A1.
        assertThat(root.getChildren()).extracting(OrgWithNum::getDisabled).containsExactly(false, false);
        assertThat(root.getChildren().get(0).getChildren().get(0).getDisabled()).isFalse();

        // The result holds the given ids themselves plus all their descendants; an empty input
        // gives an empty result.
        assertThat(ucOrgService.getPosterityIds(ImmutableSet.of(tree.a, tree.b), tree.bizId))
                .containsExactlyInAnyOrder(tree.a, tree.a1, tree.b);
        assertThat(ucOrgService.getPosterityIds(Collections.emptySet(), tree.bizId)).isEmpty();
        // The NodeService variant takes one id and likewise includes that node.
        assertThat(nodeService.getPosterityIds(tree.root, tree.bizId)).containsExactlyInAnyOrder(tree.root, tree.a, tree.b, tree.a1);

        // Nodes come back in the order of the ids given, with children left null.
        List<Node> nodes = ucOrgService.getNodeWithoutChildren(tree.bizId, Arrays.asList(tree.a, tree.b));
        assertThat(nodes).extracting(Node::getName).containsExactly("A", "B");
        assertThat(nodes).extracting(Node::getChildren).containsOnlyNulls();
        // The full name joins the names from the root down with "-".
        assertThat(nodes.get(0).getFullName()).isEqualTo(tree.name + "-A");
        assertThat(ucOrgService.getNode(tree.bizId, tree.a1).getFullName()).isEqualTo(tree.name + "-A-A1");
        // getNode returns an empty child list for a leaf, not null.
        assertThat(ucOrgService.getNode(tree.bizId, tree.a1).getChildren()).isEmpty();
        assertThrows(IllegalArgumentException.class, () -> ucOrgService.getNodeWithoutChildren(tree.bizId, Collections.emptyList()));
    }

    @Test
    void nodeMapIsCachedUntilCleared() {
        Tree tree = newTree();
        // The first read loads the map, which holds every node of the business, and writes the
        // Redis key checked next.
        assertThat(nodeService.getNodeMap(tree.bizId)).containsOnlyKeys(tree.root, tree.a, tree.b, tree.a1);
        assertThat(redisTemplate.hasKey(redisKeyPrefix + "allNodes:" + tree.bizId)).isTrue();

        // a row written behind the service is not seen until the cache flag changes
        Organization extra = new Organization();
        extra.setBusinessCustomerId(tree.bizId);
        extra.setName("C");
        extra.setPid(tree.b);
        extra.setLevel(2);
        extra.setCreateTime(new Date());
        extra.setUpdateTime(new Date());
        // This insert goes straight through the mapper, so the service is not told and its cache
        // stays as it was.
        organizationMapper.insert(extra);
        assertThat(nodeService.getNodeMap(tree.bizId)).doesNotContainKey(extra.getId());
        nodeService.clearCache(tree.bizId);
        // clearCache forces a reload, which picks up C, and getPosterityIds then sees C under B.
        assertThat(nodeService.getNodeMap(tree.bizId)).containsKey(extra.getId());
        assertThat(nodeService.getPosterityIds(tree.b, tree.bizId)).containsExactlyInAnyOrder(tree.b, extra.getId());
        // an expired flag makes the next read reload as well
        organizationMapper.deleteByIds(tree.bizId, Collections.singleton(extra.getId()));
        // Deleting the key has the same effect as clearCache, so the next read drops C again.
        redisTemplate.delete(redisKeyPrefix + "allNodes:" + tree.bizId);
        assertThat(nodeService.getNodeMap(tree.bizId)).doesNotContainKey(extra.getId());
        // A negated business id matches no business, so the map comes back empty rather than null.
        assertThat(nodeService.getNodeMap(-tree.bizId)).isEmpty();
    }

    @Test
    void modNodeRenamesAndMovesButNeverUnderItsOwnBranch() {
        Tree tree = newTree();
        // Renames A, keeping it under the root.
        assertThat(ucOrgService.modNode(modReq(tree, tree.a, tree.root, "A-renamed"))).isZero();
        assertThat(ucOrgService.getNode(tree.bizId, tree.a).getName()).isEqualTo("A-renamed");
        // keeping its own name is allowed; taking a sibling's is not
        assertThat(ucOrgService.modNode(modReq(tree, tree.a, tree.root, "A-renamed"))).isZero();
        assertThat(ucOrgService.modNode(modReq(tree, tree.b, tree.root, "A-renamed"))).isEqualTo(ErrorCode.DEPART_NAME_REPEAT.getCode());
        // A1 is A's own child, so making it A's parent would form a cycle and is refused.
        assertThat(ucOrgService.modNode(modReq(tree, tree.a, tree.a1, "A-renamed"))).isEqualTo(ErrorCode.SUP_DEPART_IS_SUB_DEPART.getCode());
        // Making a node its own parent is refused with the same code.
        assertThat(ucOrgService.modNode(modReq(tree, tree.a, tree.a, "A-renamed"))).isEqualTo(ErrorCode.SUP_DEPART_IS_SUB_DEPART.getCode());
        OrgModReqDto outside = modReq(tree, tree.a, tree.root, "A-x");
        outside.setManageNodeIds(Collections.singleton(tree.b));
        // Managing only B does not cover A, which is the node being changed.
        assertThat(ucOrgService.modNode(outside)).isEqualTo(ErrorCode.USER_ONLY_USE_SELF_MANAGER_DEPART.getCode());

        // Moves A1 from A to B; B's descendants gain A1 and A is left with only itself.
        assertThat(ucOrgService.modNode(modReq(tree, tree.a1, tree.b, "A1"))).isZero();
        assertThat(nodeService.getPosterityIds(tree.b, tree.bizId)).containsExactlyInAnyOrder(tree.b, tree.a1);
        assertThat(nodeService.getPosterityIds(tree.a, tree.bizId)).containsExactly(tree.a);
        // the lock is released, so a second change goes through
        assertThat(ucOrgService.modNode(modReq(tree, tree.a1, tree.a, "A1"))).isZero();
        // The full name follows the earlier rename of A.
        assertThat(ucOrgService.getNode(tree.bizId, tree.a1).getFullName()).isEqualTo(tree.name + "-A-renamed-A1");
    }

    @Test
    void aNodeMovesOnlyUnderAManagedParent() {
        Tree tree = newTree();
        OrgModReqDto move = modReq(tree, tree.a1, tree.b, "A1");
        // Managing A covers A1 but not the new parent B, so the move is refused and A1 stays under
        // A.
        move.setManageNodeIds(Collections.singleton(tree.a));
        assertThat(ucOrgService.modNode(move)).isEqualTo(ErrorCode.USER_ONLY_USE_SELF_MANAGER_DEPART.getCode());
        assertThat(nodeService.getPosterityIds(tree.a, tree.bizId)).containsExactlyInAnyOrder(tree.a, tree.a1);
        // renaming under the parent it already has needs no right on that parent
        OrgModReqDto rename = modReq(tree, tree.a, tree.root, "A-renamed");
        rename.setManageNodeIds(Collections.singleton(tree.a));
        // The parent is still the root, so managing only A is enough.
        assertThat(ucOrgService.modNode(rename)).isZero();
    }

    @Test
    void aMoveHoldsTheBusinessUntilItsTransactionEnds() {
        Tree tree = newTree();
        transactionTemplate.execute(status -> {
            // After this move A1 is under B, but the change is not committed yet.
            assertThat(ucOrgService.modNode(modReq(tree, tree.a1, tree.b, "A1"))).isZero();
            // before the commit a second move waits in vain instead of checking the old tree
            assertThat(CompletableFuture.supplyAsync(() -> catchThrowable(
                    () -> ucOrgService.modNode(modReq(tree, tree.b, tree.a1, "B")))).join()).isInstanceOf(BusinessException.class);
            return null;
        });
        // After the commit, only the first move has taken effect.
        assertThat(nodeService.getPosterityIds(tree.b, tree.bizId)).containsExactlyInAnyOrder(tree.b, tree.a1);
    }

    @Test
    void infoWithChildCountsUsersOfEachNodeAndItsBranch() {
        // The setup leaves one user in A and two in A1.
        Tree tree = newTree();
        addUser(tree, tree.a);
        addUser(tree, tree.a1);
        addUser(tree, tree.a1);

        OrgManagerReqDto req = new OrgManagerReqDto();
        req.setBizId(tree.bizId);
        req.setNodeId(tree.a);
        req.setPageDto(new PageDto());
        PageData<List<OrgManagerRespDto>> page = ucOrgService.infoWithChild(req);
        // The count covers A and its one descendant, A1.
        assertThat(page.getPageDto().getCount()).isEqualTo(2);
        assertThat(page.getData()).extracting(OrgManagerRespDto::getNodeId).containsExactly(tree.a, tree.a1);
        OrgManagerRespDto a = page.getData().get(0);
        assertThat(a.getUserNum()).isEqualTo(1);
        // The count that includes children adds A's own user to A1's two: 1 + 2 = 3.
        assertThat(a.getUserNumIncludeChild()).isEqualTo(3);
        // A's parent is the root, whose name is the business name.
        assertThat(a.getPName()).isEqualTo(tree.name);
        // The admin both created and last updated A, so the two names match.
        assertThat(a.getCreatorName()).isNotNull().isEqualTo(a.getUpdatorName());
        assertThat(page.getData().get(1).getUserNum()).isEqualTo(2);
        assertThat(page.getData().get(1).getPName()).isEqualTo("A");

        // without a node the root is taken: admin and system account sit there
        req.setNodeId(null);
        req.setPageDto(new PageDto());
        page = ucOrgService.infoWithChild(req);
        // The count covers all four nodes. At the root, 2 own users plus 1 in A and 2 in A1 give
        // 5.
        assertThat(page.getPageDto().getCount()).isEqualTo(4);
        OrgManagerRespDto root = page.getData().get(0);
        assertThat(root.getNodeId()).isEqualTo(tree.root);
        assertThat(root.getUserNum()).isEqualTo(2);
        assertThat(root.getUserNumIncludeChild()).isEqualTo(5);
        // The root has no parent, so its parent name is null.
        assertThat(root.getPName()).isNull();

        // name filter and paging
        req.setOrgName("A");
        PageDto second = new PageDto();
        second.setPageSize(1);
        second.setPageNum(2);
        req.setPageDto(second);
        page = ucOrgService.infoWithChild(req);
        assertThat(page.getPageDto().getCount()).isEqualTo(2);
        // The name filter "A" keeps A and A1. With a page size of 1, page 2 holds A1, while the
        // count still covers both matches.
        assertThat(page.getData()).extracting(OrgManagerRespDto::getNodeId).containsExactly(tree.a1);
    }

    @Test
    void deleteNodeOnlyRemovesAnEmptyLeafOfTheBusiness() {
        Tree tree = newTree();
        Long userOfA1 = addUser(tree, tree.a1);
        // a role of another user manages B
        UserRole role = new UserRole();
        // The role is bound to userOfA1 but manages B, so deleting B must remove the role even
        // though the user sits elsewhere.
        role.setBizId(tree.bizId);
        role.setUserId(userOfA1);
        role.setRoleId(1L);
        role.setManageNodeId(tree.b);
        role.setIsDeleted(0);
        userRoleMapper.insertBatch(Collections.singletonList(role));

        // The root can never be deleted, even by a caller who manages it.
        assertThat(ucOrgService.deleteNode(delReq(tree, tree.root, tree.root))).isEqualTo(ErrorCode.ROOT_DEPART_NOT_DEL.getCode());
        // A still has A1 under it.
        assertThat(ucOrgService.deleteNode(delReq(tree, tree.a, tree.root))).isEqualTo(ErrorCode.DEPART_HAS_SUB_DEPART.getCode());
        // A1 still holds userOfA1.
        assertThat(ucOrgService.deleteNode(delReq(tree, tree.a1, tree.root))).isEqualTo(ErrorCode.DEPART_HAS_USER.getCode());
        // B is not under A, so a caller managing only A may not delete it.
        assertThat(ucOrgService.deleteNode(delReq(tree, tree.b, tree.a))).isEqualTo(ErrorCode.USER_ONLY_USE_SELF_MANAGER_DEPART.getCode());
        Long missing = -tree.b;
        // Negating B's id gives an id that matches no node, so the delete reports that the
        // department does not exist.
        assertThat(ucOrgService.deleteNode(delReq(tree, missing, missing))).isEqualTo(ErrorCode.DEPART_NOT_EXIST.getCode());
        assertThrows(IllegalArgumentException.class, () -> ucOrgService.deleteNode(delReq(tree, tree.b)));

        // B is a leaf with no users, and the root covers it, so the delete succeeds.
        assertThat(ucOrgService.deleteNode(delReq(tree, tree.b, tree.root))).isZero();
        assertThat(organizationMapper.selectById(tree.b)).isNull();
        Set<Long> managed = userRoleMapper.selectByUserIds(Collections.singleton(userOfA1)).stream()
                .map(UserRole::getManageNodeId).collect(Collectors.toSet());
        // No role of userOfA1 is returned any more, so the role that managed B is gone.
        assertThat(managed).isEmpty();
        // Clears the cache so the check below reads the database state.
        nodeService.clearCache(tree.bizId);
        assertThat(nodeService.getNodeMap(tree.bizId)).containsOnlyKeys(tree.root, tree.a, tree.a1);
    }

    @Test
    void deleteNodeDropsTheNodeFromTheCachedTree() {
        Tree tree = newTree();
        // Loads B through the cached tree before the delete.
        assertThat(ucOrgService.getNode(tree.bizId, tree.b)).isNotNull();
        assertThat(ucOrgService.deleteNode(delReq(tree, tree.b, tree.root))).isZero();
        // No cache is cleared here, so the delete must itself drop B from what later reads see.
        assertThat(ucOrgService.getNode(tree.bizId, tree.b)).isNull();
        assertThat(ucOrgService.getPosterityIds(Collections.singleton(tree.root), tree.bizId))
                .containsExactlyInAnyOrder(tree.root, tree.a, tree.a1);
    }

    @Test
    void listOfManagedDepartmentsStartsAtTheManagersOwnDepartment() {
        Tree tree = newTree();
        OrgReqDto listReq = new OrgReqDto();
        listReq.setBizId(tree.bizId);
        listReq.setUserId(addUser(tree, tree.a));
        // With symbol "2", the list starts at the departments the user manages rather than at the
        // business root.
        listReq.setOrgSymbol("2");
        List<OrgWithNum> trees = ucOrgService.list(listReq);
        // The user's own node A becomes the top of the list, with A1 beneath it.
        assertThat(trees).extracting(OrgWithNum::getId).containsExactly(tree.a);
        assertThat(trees.get(0).getChildren()).extracting(OrgWithNum::getId).containsExactly(tree.a1);
        // a department given to manage beside his own is a tree of its own
        listReq.setManagerOrgIds(Collections.singleton(tree.b));
        // B is given beside A, and B is not under A, so it appears as a second top-level tree.
        assertThat(ucOrgService.list(listReq)).extracting(OrgWithNum::getId).containsExactlyInAnyOrder(tree.a, tree.b);
        // the admin's list is the whole business under its root, as before
        listReq.setUserId(tree.adminId);
        trees = ucOrgService.list(listReq);
        // The admin's node is the root, so the list is the whole business as a single tree.
        assertThat(trees).extracting(OrgWithNum::getId).containsExactly(tree.root);
        assertThat(trees.get(0).getChildren()).extracting(OrgWithNum::getId).containsExactly(tree.a, tree.b);
    }
}
