/*
 * Integration tests of UserService, each run inside a business created fresh for that test.
 * newBizSignedInAsAdmin creates the business through BizService, adds department A under the
 * admin's node and signs the admin in. signIn then switches the thread's current user between the
 * admin and test users, because the results of UserService calls depend on who LoginUtils holds
 * for the thread. addUser and newRole create users and roles, and list fetches what the signed-in
 * user may see. The tests cover adding, roles, moves, deletion, refusal across businesses and
 * password checks with lockout and reset, and signOut clears the thread-locals after each test.
 */
package cn.mirevo.teach.uc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.Role;
import cn.mirevo.teach.assistant.dao.mapper.RoleMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.permission.dto.request.UserModReqDto;
import cn.mirevo.teach.permission.dto.request.UserRoleReqDto;
import cn.mirevo.teach.permission.dto.response.PasswordVerifyRespDto;
import cn.mirevo.teach.permission.dto.response.RoleSimpleInfoDto;
import cn.mirevo.teach.permission.dto.response.UserListRespDto;
import cn.mirevo.teach.permission.service.UserService;
import cn.mirevo.teach.uc.dto.req.BizReqDto;
import cn.mirevo.teach.uc.dto.req.OrgAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserBaseReqDto;
import cn.mirevo.teach.uc.dto.req.UserListReqDto;
import cn.mirevo.teach.uc.dto.resp.UserRespDto;
import cn.mirevo.teach.uc.service.BizService;
import cn.mirevo.teach.uc.service.UcOrgService;
import cn.mirevo.teach.uc.service.UcUserService;
import cn.mirevo.teach.uc.service.UserSessionService;

import com.google.common.collect.ImmutableMap;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.skynet.manager.common.dto.resp.UserRoleRespDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each test creates its own business under a nanoTime-based name, so users and roles made by other
 * tests or earlier runs sit in other businesses.
 */
class UserServiceTest extends TeachTestBase {

    @Autowired
    private UserService userService;
    @Autowired
    private BizService bizService;
    @Autowired
    private UcUserService ucUserService;
    @Autowired
    private UcOrgService ucOrgService;
    @Autowired
    private UserSessionService userSessionService;
    /**
     * Roles are inserted straight through the mapper, so the tests need no role-creation service
     * call.
     */
    @Autowired
    private RoleMapper roleMapper;

    /**
     * Both thread-locals are cleared because the tests leave a user signed in, and JUnit may run
     * the next test on the same thread.
     */
    @AfterEach
    void signOut() {
        LoginUtils.currentUser.remove();
        LoginUtils.clearThreadLocalCurrentUserBusinessCustomerId();
    }

    /** A business made through BizService, department A under its root, its admin signed in. */
    private static class Biz {
        /**
         * Id of the new business, also written as the business customer id in signIn.
         */
        Long bizId;
        Long adminId;
        /**
         * The admin's own node, which the tests treat as the business root.
         */
        Long root;
        /**
         * The one child department, named "A", created under the root.
         */
        Long a;
    }

    /**
     * Creating the business runs with a placeholder operator of id 1 as current user; the admin of
     * the new business is signed in only at the end.
     */
    private Biz newBizSignedInAsAdmin() {
        CurrentUserInfo operator = new CurrentUserInfo();
        operator.setId(1L);
        LoginUtils.setCurrentUser(operator);
        BizReqDto bizReq = new BizReqDto();
        // The nanoTime suffix gives each call a distinct business name.
        bizReq.setName("perm" + System.nanoTime());
        // add returns the new admin's login name, which is looked up to learn the business id, the
        // admin id and the admin's node.
        UserRespDto admin = ucUserService.getUserInfoByLoginName(bizService.add(bizReq).getUserName());
        Biz biz = new Biz();
        biz.bizId = admin.getBizId();
        biz.adminId = admin.getId();
        biz.root = admin.getNodeId();
        OrgAddReqDto node = new OrgAddReqDto();
        node.setBizId(biz.bizId);
        node.setPid(biz.root);
        node.setName("A");
        node.setUserId(biz.adminId);
        node.setManageNodeIds(Collections.singleton(biz.root));
        // addNode is expected to return zero here; the test fails otherwise.
        assertThat(ucOrgService.addNode(node)).isZero();
        // Any root id in the result is filtered out, and since A is the only node added to this
        // new business, the first remaining id is A.
        biz.a = ucOrgService.getPosterityIds(Collections.singleton(biz.root), biz.bizId).stream()
                .filter(id -> !id.equals(biz.root)).findFirst().get();
        // From here on, service calls act as this business's admin.
        signIn(biz, biz.adminId);
        return biz;
    }

    /**
     * The same business id goes into bizId, into businessCustomerId and into LoginUtils' separate
     * business-customer thread-local, so all three agree.
     */
    private void signIn(Biz biz, Long userId) {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(userId);
        user.setBizId(biz.bizId);
        user.setBusinessCustomerId(biz.bizId);
        LoginUtils.setCurrentUser(user);
        LoginUtils.setCurrentUserBusinessCustomerId(biz.bizId);
    }

    private UserRespDto addUser(String name, Long nodeId) {
        // Builds an 11-digit mobile: "15" plus the random int zero-padded to nine digits, e.g. 42
        // gives "15000000042".
        String mobile = "15" + String.format("%09d", ThreadLocalRandom.current().nextInt(1_000_000_000));
        UserAddReqDto req = new UserAddReqDto();
        req.setName(name);
        req.setMobile(mobile);
        req.setNodeId(nodeId);
        userService.add(req);
        // The user is read back by login name using the mobile, so the returned DTO carries the id
        // and node the service assigned.
        return ucUserService.getUserInfoByLoginName(mobile);
    }

    /**
     * Returns the id that the insert wrote back onto the entity.
     */
    private Long newRole(Biz biz, String name) {
        Role role = new Role();
        role.setBizId(biz.bizId);
        role.setName(name);
        roleMapper.insert(role);
        return role.getId();
    }

    /**
     * An empty PageDto leaves paging at its defaults.
     */
    private List<UserListRespDto> list() {
        UserListReqDto req = new UserListReqDto();
        req.setPageDto(new PageDto());
        return userService.list(req);
    }

    @Test
    void usersAreManagedWithTheirRoles() {
        Biz biz = newBizSignedInAsAdmin();
        UserRespDto eve = addUser("Eve", biz.a);
        UserRespDto fay = addUser("Fay", biz.root);
        UserAddReqDto again = new UserAddReqDto();
        again.setName("Eve again");
        again.setMobile(eve.getMobile());
        again.setNodeId(biz.a);
        // A second add with Eve's mobile in the same business must fail with the "user already
        // exists" message.
        assertThat(assertThrows(BusinessException.class, () -> userService.add(again)).getMessage()).isEqualTo("用户已存在");

        Long teacher = newRole(biz, "teacher");
        Long head = newRole(biz, "head");
        UserRoleReqDto roles = new UserRoleReqDto();
        roles.setUserId(eve.getId());
        // teacher manages only A; head manages no node, given as an empty set and not null.
        roles.setRoleManageNodeIds(ImmutableMap.of(teacher, Collections.singleton(biz.a), head, Collections.emptySet()));
        userService.setRoles(roles);

        // toMap would throw on a repeated role id, so this also checks that each role appears only
        // once.
        Map<Long, UserRoleRespDto> detail = userService.userRoleDetail(roles).stream()
                .collect(Collectors.toMap(UserRoleRespDto::getRoleId, r -> r));
        // Exactly the two roles just set, with no others left over.
        assertThat(detail).containsOnlyKeys(teacher, head);
        assertThat(detail.get(teacher).getRoleName()).isEqualTo("teacher");
        assertThat(detail.get(teacher).getManageNodeIdSet()).containsExactly(biz.a);
        assertThat(detail.get(teacher).getManageNodeList()).extracting(Node::getName).containsExactly("A");
        assertThat(detail.get(head).getManageNodeList()).isEmpty();

        List<UserListRespDto> users = list();
        // Four accounts are visible to the admin in this business, Eve and Fay among them.
        assertThat(users).hasSize(4);
        UserListRespDto listedEve = users.stream().filter(u -> u.getId().equals(eve.getId())).findFirst().get();
        assertThat(listedEve.getNodeName()).isEqualTo("A");
        assertThat(listedEve.getRoles()).extracting(RoleSimpleInfoDto::getName).containsExactlyInAnyOrder("teacher", "head");
        assertThat(listedEve.getBindWeworkAccounts()).isEmpty();

        // setting roles again replaces them; no roles clears them
        roles.setRoleManageNodeIds(ImmutableMap.of(head, Collections.emptySet()));
        userService.setRoles(roles);
        assertThat(userService.userRoleDetail(roles)).extracting(UserRoleRespDto::getRoleId).containsExactly(head);
        // A null map in setRoles removes every role of the user.
        roles.setRoleManageNodeIds(null);
        userService.setRoles(roles);
        assertThat(userService.userRoleDetail(roles)).isEmpty();

        // Eve (in A) sees only herself; moved to the root she sees everyone there
        signIn(biz, eve.getId());
        // Signed in as Eve while she is in A, the list holds only her own id.
        assertThat(list()).extracting(UserListRespDto::getId).containsExactly(eve.getId());
        signIn(biz, biz.adminId);
        UserModReqDto mod = new UserModReqDto();
        mod.setUserIds(Collections.singletonList(eve.getId()));
        mod.setNodeId(biz.root);
        // The move is done as the admin, then Eve signs in again to see the new scope.
        userService.mod(mod);
        signIn(biz, eve.getId());
        // Now at the root, Eve sees the same four users the admin saw.
        assertThat(list()).hasSize(4);

        signIn(biz, biz.adminId);
        UserBaseReqDto del = new UserBaseReqDto();
        del.setUserId(fay.getId());
        userService.del(del);
        // Fay is gone and three users remain.
        assertThat(list()).extracting(UserListRespDto::getId).doesNotContain(fay.getId()).hasSize(3);

        // Only the current user is removed; the business-customer thread-local is still set, so
        // the failures come from the missing user alone.
        LoginUtils.currentUser.remove();
        assertThrows(IllegalArgumentException.class, this::list);
        assertThrows(IllegalArgumentException.class, () -> userService.setRoles(roles));
    }

    @Test
    void usersOfAnotherBusinessAreLeftAlone() {
        // This business belongs to Hal, the user the second business must not be able to touch.
        Biz other = newBizSignedInAsAdmin();
        UserRespDto hal = addUser("Hal", other.a);
        Long teacher = newRole(other, "teacher");
        UserRoleReqDto roles = new UserRoleReqDto();
        roles.setUserId(hal.getId());
        roles.setRoleManageNodeIds(ImmutableMap.of(teacher, Collections.emptySet()));
        userService.setRoles(roles);

        // Signing in as the new business's admin replaces the other admin on this thread.
        Biz mine = newBizSignedInAsAdmin();
        // Clearing roles is the smallest change to try, yet it is still refused because Hal is
        // outside this business.
        roles.setRoleManageNodeIds(null);
        assertThrows(BusinessException.class, () -> userService.setRoles(roles));
        UserModReqDto mod = new UserModReqDto();
        mod.setUserIds(Collections.singletonList(hal.getId()));
        mod.setNodeId(mine.root);
        // Moving Hal to this business's root is refused as well.
        assertThrows(BusinessException.class, () -> userService.mod(mod));
        UserBaseReqDto del = new UserBaseReqDto();
        del.setUserId(hal.getId());
        assertThrows(BusinessException.class, () -> userService.del(del));

        // Back in Hal's business, his role and department must be as before the refused calls.
        signIn(other, other.adminId);
        assertThat(userService.userRoleDetail(roles)).extracting(UserRoleRespDto::getRoleId).containsExactly(teacher);
        assertThat(list()).filteredOn(u -> u.getId().equals(hal.getId())).extracting(UserListRespDto::getNodeName)
                .containsExactly("A");
    }

    @Test
    void passwordIsVerifiedChangedAndLockedAfterEightMistakes() {
        Biz biz = newBizSignedInAsAdmin();
        UserRespDto gus = addUser("Gus", biz.a);
        // The first password is checked against the mobile's last six digits, e.g. "15000000042"
        // gives "000042".
        String first = gus.getMobile().substring(5);
        signIn(biz, gus.getId());
        assertThat(userService.queryStatus().getDisabled()).isFalse();

        PasswordVerifyRespDto wrong = userService.verifyPassword("nope");
        assertThat(wrong.getCorrect()).isFalse();
        // A wrong try reports how many mistakes have been counted so far.
        assertThat(wrong.getErrorTimes()).isEqualTo(1);
        // A blank password does not count as correct.
        assertThat(userService.verifyPassword(" ").getCorrect()).isFalse();
        PasswordVerifyRespDto right = userService.verifyPassword(first);
        assertThat(right.getCorrect()).isTrue();
        // A correct password reports zero mistakes.
        assertThat(right.getErrorTimes()).isZero();

        // A five-character new password is rejected with IllegalArgumentException, while the
        // eight-character one below is accepted.
        assertThrows(IllegalArgumentException.class, () -> userService.modPassword(first, "short"));
        // A wrong old password fails with the "original password wrong" message, and the password
        // stays unchanged.
        assertThat(assertThrows(BusinessException.class, () -> userService.modPassword("nope", "newpass1")).getMessage())
                .isEqualTo("原始密码错误");
        userService.modPassword(first, "newpass1");
        assertThat(userSessionService.authenticationUser(gus.getMobile(), "newpass1")).isNotNull();
        // After the change the old password no longer signs in.
        assertThat(userSessionService.authenticationUser(gus.getMobile(), first)).isNull();

        // the earlier wrong try was cleared by the change, so eight more lock the account
        for (int i = 1; i <= 8; i++) {
            // The counter climbs by one per wrong try, from 1 to 8.
            assertThat(userService.verifyPassword("nope").getErrorTimes()).isEqualTo(i);
        }
        // The eighth mistake disables the account.
        assertThat(userService.queryStatus().getDisabled()).isTrue();
        // Once locked, even the correct password cannot be verified or changed.
        assertThrows(BusinessException.class, () -> userService.verifyPassword("newpass1"));
        assertThrows(BusinessException.class, () -> userService.modPassword("newpass1", "newpass2"));

        // the admin's reset unlocks it with the first password
        signIn(biz, biz.adminId);
        UserBaseReqDto reset = new UserBaseReqDto();
        reset.setUserId(gus.getId());
        // The reset restores the initial password derived from the mobile, as the check below
        // shows.
        userService.resetPassword(reset);
        signIn(biz, gus.getId());
        assertThat(userService.queryStatus().getDisabled()).isFalse();
        assertThat(userService.verifyPassword(first).getCorrect()).isTrue();
    }
}
