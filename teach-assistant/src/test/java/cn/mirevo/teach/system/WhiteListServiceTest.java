/*
 * Tests WhiteListService: adding mobiles for the signed-in user's business, listing them in
 * reverse of the order they were added with an optional mobile filter and paging, checking
 * membership per business, deleting, and rejecting bad requests. A fresh business id and sign-in
 * before each test keeps lists from different tests apart.
 */
package cn.mirevo.teach.system;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.dto.WhiteListQuery;
import cn.mirevo.teach.assistant.system.req.WhiteListReq;
import cn.mirevo.teach.assistant.system.service.WhiteListService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class WhiteListServiceTest extends TeachTestBase {

    @Autowired
    private WhiteListService whiteListService;

    private long bizId;

    @BeforeEach
    void business() {
        bizId = System.nanoTime();
        login(bizId);
    }

    @Test
    void addListAndDelete() {
        add("13900000001", "13900000002", "13800000003");
        // Added as ...01, ...02, then 138...03, and listed in the reverse of that order.
        assertThat(whiteListService.list(new WhiteListQuery()))
                .containsExactly("13800000003", "13900000002", "13900000001");
        assertThat(whiteListService.containsMobile(bizId, "13900000002")).isTrue();

        WhiteListQuery query = new WhiteListQuery();
        // The filter 1390000 matches the two 139 numbers; with one row per page, page 2 is the
        // second of them in list order, ...01, and the page reports a total of 2 and one row on
        // this page.
        query.setMobileQuery("1390000");
        PageDto page = new PageDto();
        page.setPageNum(2);
        page.setPageSize(1);
        query.setPageDto(page);
        assertThat(whiteListService.list(query)).containsExactly("13900000001");
        assertThat(page.getCount()).isEqualTo(2);
        assertThat(page.getCurPageCount()).isEqualTo(1);

        // Deleting a number that was never added alongside one that was does not fail and removes
        // only the one present.
        whiteListService.delete(req("13900000002", "13700000000"));
        assertThat(whiteListService.list(new WhiteListQuery())).containsExactly("13800000003", "13900000001");
        assertThat(whiteListService.containsMobile(bizId, "13900000002")).isFalse();
    }

    @Test
    void listIsPerBusinessAndRequestsAreChecked() {
        add("13900000009");
        WhiteListQuery otherBiz = new WhiteListQuery();
        // The query names the first business, but the user is then signed in to the next one.
        otherBiz.setBizId(bizId);
        login(bizId + 1);
        // the business of the query is the current user's
        assertThat(whiteListService.list(otherBiz)).isEmpty();
        assertThat(whiteListService.containsMobile(bizId + 1, "13900000009")).isFalse();
        assertThat(whiteListService.containsMobile(bizId, "13900000009")).isTrue();
        // A blank mobile is never reported as listed.
        assertThat(whiteListService.containsMobile(bizId, " ")).isFalse();

        // A request with no mobile list is rejected.
        assertThatThrownBy(() -> whiteListService.add(new WhiteListReq())).isInstanceOf(IllegalArgumentException.class);
        // A 10-digit number and an empty string are both rejected.
        assertThatThrownBy(() -> whiteListService.add(req("1390000001", "")))
                .isInstanceOf(IllegalArgumentException.class);
        // A 30-digit number is rejected, and the message names the bad value.
        String tooLong = String.join("", Collections.nCopies(30, "1"));
        assertThatThrownBy(() -> whiteListService.add(req(tooLong))).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining(tooLong);
        // The signed-in business is still empty, so no rejected request added anything.
        assertThat(whiteListService.list(new WhiteListQuery())).isEmpty();
    }

    private void add(String... mobiles) {
        whiteListService.add(req(mobiles));
    }

    private static WhiteListReq req(String... mobiles) {
        WhiteListReq req = new WhiteListReq();
        req.setMobiles(Arrays.asList(mobiles));
        return req;
    }

    /**
     * Signs in user 7 for the given business for the calls that follow.
     */
    private static void login(long bizId) {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(7L);
        user.setBizId(bizId);
        LoginUtils.setCurrentUser(user);
    }
}
