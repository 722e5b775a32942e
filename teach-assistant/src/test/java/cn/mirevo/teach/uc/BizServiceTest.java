/*
 * Tests the business-customer services: add creates the business, a root organization with its
 * name and two users under that root (one marked system), and returns the admin's login name and
 * plain password. list filters by text and status with paging, bizDetail looks up by num, mod
 * renames both the business and its root node, and the status follows enableOrDisable and the
 * expiry date. newBiz signs in operator 1 before each add and reads the new business back through
 * the admin user's business id; signOut clears the signed-in user after each test.
 */
package cn.mirevo.teach.uc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.entity.Organization;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.OrganizationMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.uc.dto.req.BizDetailReqDto;
import cn.mirevo.teach.uc.dto.req.BizListReqDto;
import cn.mirevo.teach.uc.dto.req.BizModReqDto;
import cn.mirevo.teach.uc.dto.req.BizReqDto;
import cn.mirevo.teach.uc.dto.req.EnableOrDisableReqDto;
import cn.mirevo.teach.uc.dto.resp.BizAddRespDto;
import cn.mirevo.teach.uc.dto.resp.BizRespDto;
import cn.mirevo.teach.uc.dto.resp.UserRespDto;
import cn.mirevo.teach.uc.enums.BusinessCustomerStatusEnum;
import cn.mirevo.teach.uc.service.BizService;
import cn.mirevo.teach.uc.service.UcBizService;
import cn.mirevo.teach.uc.service.UcUserService;
import cn.mirevo.teach.uc.service.UserSessionService;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BizServiceTest extends TeachTestBase {

    @Autowired
    private BizService bizService;
    @Autowired
    private UcBizService ucBizService;
    @Autowired
    private UcUserService ucUserService;
    @Autowired
    private UserSessionService userSessionService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private UserMapper userMapper;

    @AfterEach
    void signOut() {
        // Clears the signed-in user so no test inherits the operator that newBiz set.
        LoginUtils.currentUser.remove();
    }

    /** Creates a business as an operator and returns it with its admin account. */
    private BusinessCustomer newBiz(String name, BizAddRespDto[] admin) {
        // The operator carries only an id, no business id.
        CurrentUserInfo operator = new CurrentUserInfo();
        operator.setId(1L);
        LoginUtils.setCurrentUser(operator);
        BizReqDto req = new BizReqDto();
        req.setName(name);
        BizAddRespDto resp = bizService.add(req);
        // admin works as an out parameter for callers that need the login details; null skips it.
        if (admin != null) {
            admin[0] = resp;
        }
        // The new business is found through its admin user, whose record holds the business id.
        UserRespDto user = ucUserService.getUserInfoByLoginName(resp.getUserName());
        return businessCustomerMapper.selectById(user.getBizId());
    }

    /**
     * Builds a list request with only the page size set, leaving the page number to its default.
     */
    private BizListReqDto listReq(String query, Integer status, int pageSize) {
        BizListReqDto req = new BizListReqDto();
        req.setQuery(query);
        req.setStatus(status);
        PageDto page = new PageDto();
        page.setPageSize(pageSize);
        req.setPageDto(page);
        return req;
    }

    @Test
    void addCreatesRootAdminAndSystemAccountThenListsDetailsAndRenames() {
        String tag = "biz" + System.nanoTime();
        BizAddRespDto[] admin = new BizAddRespDto[1];
        BusinessCustomer first = newBiz(tag + "-a", admin);
        BusinessCustomer second = newBiz(tag + "-b", null);

        // status and expiry come from the table defaults: normal, in the future
        assertThat(first.getStatus()).isEqualTo(BusinessCustomerStatusEnum.NORMAL.getValue());
        assertThat(first.getExpiryDate()).isAfter(new Date());
        Organization root = organizationMapper.queryRootNode(first.getId());
        assertThat(root.getName()).isEqualTo(tag + "-a");
        List<User> users = userMapper.queryUserByNodeIds(Collections.singleton(root.getId()));
        // Exactly two users under the root: one ordinary (0) and one system account (1).
        assertThat(users).extracting(User::getIsSystem).containsExactlyInAnyOrder(0, 1);
        // The admin login name is the business num followed by wxadmin.
        assertThat(admin[0].getUserName()).isEqualTo(first.getNum() + "wxadmin");
        assertThat(admin[0].getPassword()).hasSize(16);
        // the returned plain password signs the admin in
        assertThat(userSessionService.authenticationUser(admin[0].getUserName(), admin[0].getPassword()))
                .extracting(User::getBizId).isEqualTo(first.getId());

        BizListReqDto req = listReq(tag, null, 10);
        // Both businesses share the tag, and the later one is listed first.
        assertThat(bizService.list(req)).extracting(BizRespDto::getId).containsExactly(second.getId(), first.getId());
        assertThat(req.getPageDto().getCount()).isEqualTo(2);
        // With one row per page, page 2 holds the earlier business, and the total is still 2.
        req = listReq(tag, null, 1);
        req.getPageDto().setPageNum(2);
        assertThat(bizService.list(req)).extracting(BizRespDto::getId).containsExactly(first.getId());
        assertThat(req.getPageDto().getCount()).isEqualTo(2);
        // a page without rows leaves the count unset
        req = listReq(tag + "-none", null, 10);
        assertThat(bizService.list(req)).isEmpty();
        // The empty result returns before any count is set, so callers must allow a null count.
        assertThat(req.getPageDto().getCount()).isNull();

        BizDetailReqDto detailReq = new BizDetailReqDto();
        detailReq.setNum(first.getNum());
        assertThat(bizService.bizDetail(detailReq).getName()).isEqualTo(tag + "-a");

        BizModReqDto mod = new BizModReqDto();
        mod.setId(first.getId());
        mod.setName(tag + "-renamed");
        bizService.mod(mod);
        assertThat(bizService.bizDetail(detailReq).getName()).isEqualTo(tag + "-renamed");
        // Renaming keeps the same root node and updates its name, rather than making a new node.
        assertThat(organizationMapper.queryRootNode(first.getId()).getId()).isEqualTo(root.getId());
        assertThat(organizationMapper.queryRootNode(first.getId()).getName()).isEqualTo(tag + "-renamed");
    }

    @Test
    void mistakesAreRejected() {
        BusinessCustomer biz = newBiz("biz" + System.nanoTime(), null);
        // A list request with nothing set is rejected.
        assertThrows(IllegalArgumentException.class, () -> bizService.list(new BizListReqDto()));
        BizDetailReqDto detailReq = new BizDetailReqDto();
        detailReq.setNum("no-such-num-" + System.nanoTime());
        assertThrows(IllegalArgumentException.class, () -> bizService.bizDetail(detailReq));
        assertThrows(IllegalArgumentException.class, () -> bizService.add(new BizReqDto()));
        BizModReqDto mod = new BizModReqDto();
        mod.setId(biz.getId());
        mod.setName(" ");
        assertThrows(IllegalArgumentException.class, () -> bizService.mod(mod));
        // A negated id matches no business, so mod is rejected.
        mod.setId(-biz.getId());
        mod.setName("x");
        assertThrows(IllegalArgumentException.class, () -> bizService.mod(mod));
        EnableOrDisableReqDto status = new EnableOrDisableReqDto();
        status.setNum(biz.getNum());
        // 9 is not one of the status values, so the change is rejected.
        status.setStatus(9);
        assertThrows(IllegalArgumentException.class, () -> bizService.enableOrDisable(status));
        // detail needs a signed-in operator
        LoginUtils.currentUser.remove();
        detailReq.setNum(biz.getNum());
        // The same lookup with a real num fails once no operator is signed in.
        assertThrows(IllegalArgumentException.class, () -> bizService.bizDetail(detailReq));
    }

    @Test
    void statusFollowsEnableDisableAndExpiry() {
        String tag = "biz" + System.nanoTime();
        BusinessCustomer kept = newBiz(tag + "-kept", null);
        BusinessCustomer disabled = newBiz(tag + "-disabled", null);
        assertThat(ucBizService.queryAllBizIds()).contains(kept.getId(), disabled.getId());
        // A new business starts at status 1, the normal value.
        assertThat(ucBizService.getBusinessCustomerStatus(disabled.getId())).isEqualTo(1);

        EnableOrDisableReqDto req = new EnableOrDisableReqDto();
        req.setNum(disabled.getNum());
        req.setStatus(BusinessCustomerStatusEnum.FORBID.getValue());
        bizService.enableOrDisable(req);
        // Disabling one business sets its status to 2 and leaves the other at 1.
        assertThat(ucBizService.getBusinessCustomerStatus(disabled.getId())).isEqualTo(2);
        assertThat(ucBizService.getBusinessCustomerStatus(kept.getId())).isEqualTo(1);
        // Listing with status 2 and the tag returns only the disabled business.
        assertThat(bizService.list(listReq(tag, 2, 10))).extracting(BizRespDto::getId).containsExactly(disabled.getId());
        req.setStatus(BusinessCustomerStatusEnum.NORMAL.getValue());
        bizService.enableOrDisable(req);
        assertThat(ucBizService.getBusinessCustomerStatus(disabled.getId())).isEqualTo(1);

        // once its expiry date has passed the business turns invalid, and stays so in the table
        BusinessCustomer expire = new BusinessCustomer();
        expire.setId(kept.getId());
        expire.setExpiryDate(new Date(System.currentTimeMillis() - 60_000L));
        businessCustomerMapper.updateById(expire);
        // A past expiry date makes the reported status INVALID even though the row still read
        // normal before this call.
        assertThat(ucBizService.getBusinessCustomerStatus(kept.getId())).isEqualTo(BusinessCustomerStatusEnum.INVALID.getValue());
        // Reading the status also writes 3 into the table.
        assertThat(businessCustomerMapper.selectById(kept.getId()).getStatus()).isEqualTo(3);
        // An id with no business gives null, not an error.
        assertThat(ucBizService.getBusinessCustomerStatus(-kept.getId())).isNull();
    }
}
