/*
 * Exercises user management through UcUserService. Each test creates a business with departments A
 * and B, adds users whose random mobiles serve as login names, and checks the results. The checks
 * cover refused adds, lookups, paged and filtered lists, moving users between departments,
 * deletion and password reset. Logins are checked through UserSessionService.authenticationUser,
 * and some state is read or forced directly through UserMapper. signOut clears the operator that
 * newBiz stored through LoginUtils after each test.
 */
package cn.mirevo.teach.uc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.PasswordSaltUtil;
import cn.mirevo.teach.permission.dto.request.UserModReqDto;
import cn.mirevo.teach.uc.common.ErrorCode;
import cn.mirevo.teach.uc.dto.req.BizReqDto;
import cn.mirevo.teach.uc.dto.req.OrgAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserBaseReqDto;
import cn.mirevo.teach.uc.dto.req.UserListReqDto;
import cn.mirevo.teach.uc.dto.resp.PageData;
import cn.mirevo.teach.uc.dto.resp.UserRespDto;
import cn.mirevo.teach.uc.service.BizService;
import cn.mirevo.teach.uc.service.UcOrgService;
import cn.mirevo.teach.uc.service.UcUserService;
import cn.mirevo.teach.uc.service.UserSessionService;

import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UcUserServiceTest extends TeachTestBase {

    @Autowired
    private UcUserService ucUserService;
    @Autowired
    private BizService bizService;
    @Autowired
    private UcOrgService ucOrgService;
    @Autowired
    private UserSessionService userSessionService;
    @Autowired
    private UserMapper userMapper;

    @AfterEach
    void signOut() {
        // Removes the operator set by newBiz, so the next test starts signed out.
        LoginUtils.currentUser.remove();
    }

    /** A business made through BizService with departments A and B under its root. */
    private static class Biz {
        String name;
        Long bizId;
        Long adminId;
        Long root;
        Long a;
        Long b;
    }

    /**
     * Sets operator 1 as the current user before bizService.add, then looks up the admin by the
     * login name that add returns. From the admin it takes the business id, the admin id and the
     * root node, and then adds A and B under the root.
     */
    private Biz newBiz() {
        CurrentUserInfo operator = new CurrentUserInfo();
        operator.setId(1L);
        LoginUtils.setCurrentUser(operator);
        Biz biz = new Biz();
        biz.name = "user" + System.nanoTime();
        BizReqDto bizReq = new BizReqDto();
        bizReq.setName(biz.name);
        UserRespDto admin = ucUserService.getUserInfoByLoginName(bizService.add(bizReq).getUserName());
        biz.bizId = admin.getBizId();
        biz.adminId = admin.getId();
        biz.root = admin.getNodeId();
        biz.a = addNode(biz, "A");
        biz.b = addNode(biz, "B");
        return biz;
    }

    private Long addNode(Biz biz, String name) {
        OrgAddReqDto req = new OrgAddReqDto();
        req.setBizId(biz.bizId);
        req.setPid(biz.root);
        req.setName(name);
        req.setUserId(biz.adminId);
        req.setManageNodeIds(Collections.singleton(biz.root));
        assertThat(ucOrgService.addNode(req)).isZero();
        // addNode returns only a code, so the id is found by name among the root's descendants,
        // which include the root itself; get() throws if the name is not found.
        return ucOrgService.getNodeWithoutChildren(biz.bizId, ucOrgService.getPosterityIds(Collections.singleton(biz.root), biz.bizId))
                .stream().filter(n -> name.equals(n.getName())).findFirst().get().getId();
    }

    private static String newMobile() {
        // Builds an 11-digit mobile from "13" and nine zero-padded random digits, the form that
        // add accepts.
        return "13" + String.format("%09d", ThreadLocalRandom.current().nextInt(1_000_000_000));
    }

    private UserAddReqDto addReq(Biz biz, String name, String mobile, Long nodeId) {
        UserAddReqDto req = new UserAddReqDto();
        req.setBizId(biz.bizId);
        req.setUserId(biz.adminId);
        req.setName(name);
        req.setMobile(mobile);
        req.setNodeId(nodeId);
        return req;
    }

    /**
     * Always claims the root as managed and leaves pageNum at whatever a new PageDto holds, which
     * these tests treat as the first page.
     */
    private UserListReqDto listReq(Biz biz, Long userId, Long nodeId, String query, int pageSize) {
        UserListReqDto req = new UserListReqDto();
        req.setBizId(biz.bizId);
        req.setUserId(userId);
        req.setManageNodeIds(Collections.singleton(biz.root));
        req.setNodeId(nodeId);
        req.setQuery(query);
        PageDto page = new PageDto();
        page.setPageSize(pageSize);
        req.setPageDto(page);
        return req;
    }

    @Test
    void addedUsersAreListedAndFound() {
        Biz biz = newBiz();
        String m1 = newMobile();
        String m2 = newMobile();
        assertThat(ucUserService.add(addReq(biz, "Ann", m1, biz.a))).isZero();
        assertThat(ucUserService.add(addReq(biz, "Bob", m2, biz.a))).isZero();
        // The mobile is already in use, so the add is refused even though the name and node
        // differ.
        assertThat(ucUserService.add(addReq(biz, "Ann again", m1, biz.b))).isEqualTo(ErrorCode.USER_IS_EXISTS.getCode());
        // A five-digit mobile is rejected by an exception, not a returned code.
        assertThrows(IllegalArgumentException.class, () -> ucUserService.add(addReq(biz, "Bad", "12345", biz.a)));
        UserRespDto ann = ucUserService.getUserInfoByLoginName(m1);
        UserRespDto bob = ucUserService.getUserInfoByLoginName(m2);
        assertThat(ann.getBizName()).isEqualTo(biz.name);
        assertThat(ann.getNodeId()).isEqualTo(biz.a);
        // A blank login name, or a 12-digit number that no user has, gives null rather than an
        // exception.
        assertThat(ucUserService.getUserInfoByLoginName(" ")).isNull();
        assertThat(ucUserService.getUserInfoByLoginName(newMobile() + "0")).isNull();
        // the first password is the mobile from its sixth digit on
        assertThat(userSessionService.authenticationUser(m1, m1.substring(5))).isNotNull();

        // the admin manages the root: himself, the system account and both users
        UserListReqDto req = listReq(biz, biz.adminId, null, null, 10);
        PageData<List<UserRespDto>> page = ucUserService.list(req);
        assertThat(page.getPageDto().getCount()).isEqualTo(4);
        // The list expects Bob, added last, before Ann, with the admin and the system account
        // after them.
        assertThat(page.getData()).extracting(UserRespDto::getId).startsWith(bob.getId(), ann.getId());
        assertThat(page.getData().get(0).getNodeName()).isEqualTo("A");
        assertThat(page.getData().get(0).getCreatorName()).isNotNull();
        // Only A is listed here, so only Ann and Bob appear.
        assertThat(ucUserService.list(listReq(biz, biz.adminId, biz.a, null, 10)).getData()).hasSize(2);
        assertThat(ucUserService.list(listReq(biz, biz.adminId, null, "Ann", 10)).getData())
                .extracting(UserRespDto::getId).containsExactly(ann.getId());
        req = listReq(biz, biz.adminId, null, null, 1);
        // With a page size of 1, page 2 holds Ann, while the count still covers all four users.
        req.getPageDto().setPageNum(2);
        page = ucUserService.list(req);
        assertThat(page.getData()).extracting(UserRespDto::getId).containsExactly(ann.getId());
        assertThat(page.getPageDto().getCount()).isEqualTo(4);
        // a user managing nothing sees himself only
        req = listReq(biz, ann.getId(), null, null, 10);
        req.setManageNodeIds(null);
        assertThat(ucUserService.list(req).getData()).extracting(UserRespDto::getId).containsExactly(ann.getId());
        // B has no users, and the data then comes back as null, not as an empty list.
        assertThat(ucUserService.list(listReq(biz, biz.adminId, biz.b, null, 10)).getData()).isNull();
        UserListReqDto noPage = listReq(biz, biz.adminId, null, null, 10);
        noPage.setPageDto(null);
        // A list request without a PageDto is rejected.
        assertThrows(IllegalArgumentException.class, () -> ucUserService.list(noPage));

        assertThat(ucUserService.getUsersByIds(Arrays.asList(ann.getId(), bob.getId())))
                .extracting(UserRespDto::getMobile).containsExactlyInAnyOrder(m1, m2);
        // An empty id list gives an empty result, and a null node set below does too.
        assertThat(ucUserService.getUsersByIds(Collections.emptyList())).isEmpty();
        assertThat(ucUserService.queryUserByNodeIds(Arrays.asList(biz.a, biz.b)))
                .extracting(UserRespDto::getName).containsExactlyInAnyOrder("Ann", "Bob");
        assertThat(ucUserService.queryUserIdsByNodeIds(Collections.singleton(biz.a))).containsExactlyInAnyOrder(ann.getId(), bob.getId());
        assertThat(ucUserService.queryUserIdsByNodeIds(null)).isEmpty();
        // The query matches part of a name ("Bo" for Bob) or part of a mobile, here everything
        // from its fourth digit on.
        assertThat(ucUserService.getUserIdsByQuery("Bo", biz.bizId)).containsExactly(bob.getId());
        assertThat(ucUserService.getUserIdsByQuery(m1.substring(3), biz.bizId)).containsExactly(ann.getId());
        // The same query in a business whose id matches none finds nothing.
        assertThat(ucUserService.getUserIdsByQuery("Bo", -biz.bizId)).isEmpty();
    }

    @Test
    void modMovesDelRemovesAndResetRestoresTheFirstPassword() {
        Biz biz = newBiz();
        String m1 = newMobile();
        String m2 = newMobile();
        ucUserService.add(addReq(biz, "Cid", m1, biz.a));
        ucUserService.add(addReq(biz, "Dan", m2, biz.a));
        Long cid = ucUserService.getUserInfoByLoginName(m1).getId();
        Long dan = ucUserService.getUserInfoByLoginName(m2).getId();

        UserModReqDto mod = new UserModReqDto();
        mod.setBizId(biz.bizId);
        mod.setOperatorId(biz.adminId);
        mod.setUserIds(Arrays.asList(cid, dan));
        mod.setNodeId(biz.b);
        // One mod call moves both users to B, after which A holds no users.
        ucUserService.mod(mod);
        assertThat(ucUserService.queryUserIdsByNodeIds(Collections.singleton(biz.b))).containsExactlyInAnyOrder(cid, dan);
        assertThat(ucUserService.queryUserIdsByNodeIds(Collections.singleton(biz.a))).isEmpty();
        mod.setUserIds(Collections.emptyList());
        // An empty user list is rejected.
        assertThrows(IllegalArgumentException.class, () -> ucUserService.mod(mod));

        UserBaseReqDto del = new UserBaseReqDto();
        del.setBizId(biz.bizId);
        del.setUserId(dan);
        del.setOperatorId(biz.adminId);
        // After the delete, Dan is gone from node lookups, id lookups and login, but the row is
        // still there and records the admin as its updator.
        ucUserService.del(del);
        assertThat(ucUserService.queryUserIdsByNodeIds(Collections.singleton(biz.b))).containsExactly(cid);
        assertThat(ucUserService.getUsersByIds(Arrays.asList(cid, dan))).extracting(UserRespDto::getId).containsExactly(cid);
        assertThat(ucUserService.getUserInfoByLoginName(m2)).isNull();
        assertThat(userSessionService.authenticationUser(m2, m2.substring(5))).isNull();
        assertThat(userMapper.queryUserByIdsIncludeDeleted(Collections.singleton(dan))).extracting(User::getUpdatorId)
                .containsExactly(biz.adminId);

        // a locked account gets its first password back and is unlocked
        userMapper.updateUserPassword(biz.bizId, cid, PasswordSaltUtil.encryPassword(m1, "changed1"), cid);
        userMapper.updateDisabled(cid, 1);
        userMapper.updatePasswordErrorTimes(cid, 8);
        UserBaseReqDto reset = new UserBaseReqDto();
        reset.setBizId(biz.bizId);
        reset.setUserId(cid);
        reset.setOperatorId(biz.adminId);
        // The reset clears the disabled flag and the error count, and restores the password made
        // from the mobile.
        ucUserService.resetPassword(reset);
        User user = userMapper.selectById(cid);
        assertThat(user.getDisabled()).isZero();
        assertThat(user.getPasswordErrorTimes()).isZero();
        assertThat(userSessionService.authenticationUser(m1, m1.substring(5))).isNotNull();
        reset.setUserId(-cid);
        // An unknown user id makes the reset fail with BusinessException.
        assertThrows(BusinessException.class, () -> ucUserService.resetPassword(reset));
        reset.setOperatorId(null);
        // Without an operator the call fails with IllegalArgumentException, even though the user
        // id is also unknown.
        assertThrows(IllegalArgumentException.class, () -> ucUserService.resetPassword(reset));
    }

    @Test
    void listNamesTheUpdatorApartFromTheCreator() {
        Biz biz = newBiz();
        String m1 = newMobile();
        String m2 = newMobile();
        ucUserService.add(addReq(biz, "Eve", m1, biz.a));
        ucUserService.add(addReq(biz, "Fay", m2, biz.a));
        Long eve = ucUserService.getUserInfoByLoginName(m1).getId();
        // Fay moves Eve, whom the admin created, to B
        UserModReqDto mod = new UserModReqDto();
        mod.setBizId(biz.bizId);
        mod.setOperatorId(ucUserService.getUserInfoByLoginName(m2).getId());
        mod.setUserIds(Collections.singletonList(eve));
        mod.setNodeId(biz.b);
        ucUserService.mod(mod);

        // Eve is the only user in B, so she is listed first.
        UserRespDto listed = ucUserService.list(listReq(biz, biz.adminId, biz.b, null, 10)).getData().get(0);
        assertThat(listed.getId()).isEqualTo(eve);
        assertThat(listed.getCreatorName())
                .isEqualTo(ucUserService.getUsersByIds(Collections.singleton(biz.adminId)).get(0).getName());
        // The updator is Fay, who made the move, while the creator stays the admin.
        assertThat(listed.getUpdatorName()).isEqualTo("Fay");
    }
}
