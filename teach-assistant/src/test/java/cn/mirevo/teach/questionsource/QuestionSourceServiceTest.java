/*
 * Integration tests for the question-source service, run inside the Spring context that
 * TeachTestBase provides. Before each test a teacher is logged into a newly created business, so
 * the exact counts the tests expect only see sources added in that test. Tests create sources
 * through add and read them back through list with type, name, enabled and page filters. They then
 * drive mod, enable and queryIdByNum against a source picked out by its num.
 */
package cn.mirevo.teach.questionsource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceAddReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceEnableReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceListReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceModReq;
import cn.mirevo.teach.assistant.questionsource.rsp.QuestionSourceListItem;
import cn.mirevo.teach.assistant.questionsource.service.QuestionSourceService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class QuestionSourceServiceTest extends TeachTestBase {

    @Autowired
    private QuestionSourceService questionSourceService;

    @BeforeEach
    void login() {
        // Both the current user and the business customer id point at the new business, and the
        // creator name set here is what list later reports as creatorName.
        Long bizId = newBusinessInForce("题源测试商户");
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(8L);
        user.setBizId(bizId);
        user.setChineseName("李老师");
        LoginUtils.setCurrentUser(user);
        LoginUtils.setCurrentUserBusinessCustomerId(bizId);
    }

    private void add(Integer type, String name) {
        QuestionSourceAddReq req = new QuestionSourceAddReq();
        req.setType(type);
        req.setName(name);
        questionSourceService.add(req);
    }

    private List<QuestionSourceListItem> list(Integer type, String name, Integer enabled, PageDto pageDto) {
        QuestionSourceListReq req = new QuestionSourceListReq();
        req.setType(type);
        req.setName(name);
        req.setEnabled(enabled);
        req.setPageDto(pageDto);
        return questionSourceService.list(req);
    }

    /**
     * Lists with no page, so every match comes back, and takes the first. The name filter matches
     * substrings, so the name must match only the intended source or get(0) may pick another; it
     * throws when nothing matches.
     */
    private String num(String name) {
        return list(null, name, null, null).get(0).getNum();
    }

    @Test
    void addedSourcesAreListedByTypeNameAndStateAndPaged() {
        add(1, "2023国考真题");
        add(2, "2023国考模拟一");
        add(2, "省考模拟二");
        PageDto page = new PageDto();
        page.setPageSize(2);
        // Newest first: of the three sources, the last two added fill page one. list writes the
        // total of 3 and the page's own count of 2 back into the same PageDto, and setting pageNum
        // 2 on it then yields the first source alone.
        List<QuestionSourceListItem> first = list(null, null, null, page);
        assertThat(first).extracting(QuestionSourceListItem::getName).containsExactly("省考模拟二", "2023国考模拟一");
        assertThat(page.getCount()).isEqualTo(3);
        assertThat(page.getCurPageCount()).isEqualTo(2);
        page.setPageNum(2);
        assertThat(list(null, null, null, page)).extracting(QuestionSourceListItem::getName).containsExactly("2023国考真题");
        QuestionSourceListItem item = list(1, null, null, null).get(0);
        assertThat(item.getName()).isEqualTo("2023国考真题");
        assertThat(item.getCreatorName()).isEqualTo("李老师");
        assertThat(item.getEnabled()).isEqualTo(1);
        assertThat(item.getCreateTime()).isNotNull();
        // Type and name filters combine here. "2023国考真题" contains the text but is type 1, and
        // "省考模拟二" is type 2 but lacks it.
        assertThat(list(2, "国考", null, null)).extracting(QuestionSourceListItem::getName).containsExactly("2023国考模拟一");
        assertThat(list(null, "没有", null, null)).isEmpty();

        // Uniqueness is per type and name, so the same name under type 2 is accepted. A missing
        // type fails with IllegalArgumentException rather than the service's BusinessException.
        assertThatThrownBy(() -> add(1, "2023国考真题")).isInstanceOf(BusinessException.class).hasMessage("题源已存在");
        add(2, "2023国考真题");
        assertThatThrownBy(() -> add(null, "无类型")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void modEnableAndIdByNumWorkOnTheSourceOfTheNum() {
        add(1, "2022真题");
        add(2, "2022模拟");
        String num = num("2022真题");
        QuestionSourceModReq mod = new QuestionSourceModReq();
        mod.setNum(num);
        mod.setType(2);
        mod.setName("2022真题卷");
        questionSourceService.mod(mod);
        assertThat(list(2, "2022真题卷", null, null)).extracting(QuestionSourceListItem::getNum).containsExactly(num);
        // Repeating an identical mod passes, so the duplicate check does not count the source
        // being changed.
        questionSourceService.mod(mod);

        mod.setName("2022模拟");
        // Renaming onto "2022模拟", which the second source already holds under type 2, is refused.
        // The unknown num is then tried with that same request.
        assertThatThrownBy(() -> questionSourceService.mod(mod)).isInstanceOf(BusinessException.class).hasMessage("题源重复");
        mod.setNum("no-such-num");
        assertThatThrownBy(() -> questionSourceService.mod(mod)).isInstanceOf(BusinessException.class).hasMessage("根据num无法找到记录");

        QuestionSourceEnableReq enable = new QuestionSourceEnableReq();
        enable.setNum(num);
        enable.setEnabled(0);
        // Enabled 0 turns the source off, and the enabled filter then splits the two sources
        // between 0 and 1.
        questionSourceService.enable(enable);
        assertThat(list(null, null, 0, null)).extracting(QuestionSourceListItem::getNum).containsExactly(num);
        assertThat(list(null, null, 1, null)).extracting(QuestionSourceListItem::getName).containsExactly("2022模拟");
        enable.setNum("no-such-num");
        assertThatThrownBy(() -> questionSourceService.enable(enable)).isInstanceOf(BusinessException.class).hasMessage("根据num无法找到记录");

        // The two sources get different ids, and an unknown num gives null rather than an
        // exception.
        assertThat(questionSourceService.queryIdByNum(num)).isNotNull().isNotEqualTo(questionSourceService.queryIdByNum(num("2022模拟")));
        assertThat(questionSourceService.queryIdByNum("no-such-num")).isNull();
    }
}
