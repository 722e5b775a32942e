/*
 * Exercises the exam usage tree service against a real Spring context and database. Before each
 * test a new business is created and logged in, so every test sees only its own tree. The helpers
 * build a fixed three-level tree beneath the single root that the first query returns. Each test
 * then checks renaming, descendant ids, parent names, per-node exam counts, disabling and
 * deletion. The show helper turns any returned tree into one sorted name string, so one assertion
 * can compare a whole tree shape.
 */
package cn.mirevo.teach.exampaper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageAddReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageDelReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageEnableReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageModReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ExamUsageServiceTest extends TeachTestBase {

    @Autowired
    private ExamUsageService examUsageService;
    @Autowired
    private ExamUsageMapper examUsageMapper;
    @Autowired
    private ExamMapper examMapper;

    /**
     * Set anew before every test; usages() and the id-based service calls read it.
     */
    private Long bizId;

    @BeforeEach
    void login() {
        // A fresh business per test keeps other tests' usages out of the counts, such as the four
        // rows expected at the end of the last test.
        bizId = newBusinessInForce("用途测试商户");
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(10L);
        user.setBizId(bizId);
        // Both the user and the business customer id are set because query() with no argument and
        // the add and mod requests carry no business id, so the service must take it from the
        // login.
        LoginUtils.setCurrentUser(user);
        LoginUtils.setCurrentUserBusinessCustomerId(bizId);
    }

    private void add(String parentNum, String name) {
        ExamUsageAddReq req = new ExamUsageAddReq();
        req.setParentNum(parentNum);
        req.setName(name);
        examUsageService.add(req);
    }

    /** name to usage, over every usage of the business */
    private Map<String, ExamUsage> usages() {
        // toMap throws on a repeated name, so this helper needs names that are unique within the
        // business; the names that tree() adds are all different.
        return examUsageService.getAllByBizId(bizId).stream().collect(Collectors.toMap(ExamUsage::getName, u -> u));
    }

    /** root "全部用途" > (万题库 > 2024, 模考) */
    private Map<String, ExamUsage> tree() {
        // The root is the only top-level node, so index 0 is it; its num is the parent num for the
        // first level.
        String root = examUsageService.query().get(0).getNum();
        add(root, "万题库");
        add(root, "模考");
        // add returns nothing, so the num of 万题库 is read back from storage before its child is
        // added.
        add(usages().get("万题库").getNum(), "2024");
        // The map has four entries: 全部用途, 万题库, 模考 and 2024.
        return usages();
    }

    private static String show(List<ExamUsageListRsp> nodes) {
        // Sorting by name makes the string independent of the service's order; a node with
        // children is written as name(children) and a leaf with null or empty children as its name
        // alone, giving 全部用途(万题库(2024),模考).
        return nodes.stream().sorted((a, b) -> a.getName().compareTo(b.getName()))
                .map(n -> n.getName() + (n.getChildren() == null || n.getChildren().isEmpty() ? "" : "(" + show(n.getChildren()) + ")"))
                .collect(Collectors.joining(","));
    }

    @Test
    void theTreeStartsWithARootAndGrowsByAddAndMod() {
        List<ExamUsageListRsp> first = examUsageService.query();
        assertThat(show(first)).isEqualTo("全部用途");
        // A pid of zero marks the top of the tree.
        assertThat(first.get(0).getPid()).isZero();
        Map<String, ExamUsage> usages = tree();
        assertThat(show(examUsageService.query(bizId))).isEqualTo("全部用途(万题库(2024),模考)");
        // The flag is true for a node under the 万题库 branch and false for its sibling 模考.
        assertThat(usages.get("2024").getIsWantiku()).isTrue();
        assertThat(usages.get("模考").getIsWantiku()).isFalse();
        assertThat(usages.get("2024").getPid()).isEqualTo(usages.get("万题库").getId());

        ExamUsageModReq mod = new ExamUsageModReq();
        mod.setNum(usages.get("模考").getNum());
        mod.setName("模拟考试");
        examUsageService.mod(mod);
        assertThat(show(examUsageService.query())).isEqualTo("全部用途(万题库(2024),模拟考试)");
        // updateBy takes the id of the logged-in user, 10.
        assertThat(examUsageMapper.queryByNum(mod.getNum()).getUpdateBy()).isEqualTo(10L);

        // a num of no usage of this business changes nothing; the name is required
        mod.setNum("no-such-num");
        // An unknown num is ignored without an exception.
        examUsageService.mod(mod);
        mod.setName(" ");
        // A blank name is rejected, whatever the num.
        assertThatThrownBy(() -> examUsageService.mod(mod)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> add(null, "无上级")).isInstanceOf(IllegalArgumentException.class);
        // a parent num of no usage adds nothing, and the tree still loads
        assertThatThrownBy(() -> add("no-such-num", "无上级")).isInstanceOf(IllegalArgumentException.class);
        assertThat(show(examUsageService.query())).isEqualTo("全部用途(万题库(2024),模拟考试)");
    }

    @Test
    void descendantsIdsAndParentNamesFollowTheTree() {
        Map<String, ExamUsage> u = tree();
        Long root = u.get("全部用途").getId();
        // The result includes the starting id itself as well as every descendant.
        assertThat(examUsageService.getPosterityIds(bizId, root)).containsExactlyInAnyOrder(
                root, u.get("万题库").getId(), u.get("模考").getId(), u.get("2024").getId());
        // The list form returns each given node together with its descendants, with no repeats; an
        // empty list gives an empty result.
        assertThat(examUsageService.getPosterityIds(bizId, Arrays.asList(u.get("万题库").getId(), u.get("模考").getId())))
                .containsExactlyInAnyOrder(u.get("万题库").getId(), u.get("模考").getId(), u.get("2024").getId());
        assertThat(examUsageService.getPosterityIds(bizId, Collections.<Long>emptyList())).isEmpty();
        // Nums that match no usage are dropped rather than returned as null.
        assertThat(examUsageService.queryIdByNums(Arrays.asList(u.get("模考").getNum(), "no-such-num")))
                .containsExactly(u.get("模考").getId());
        assertThat(examUsageService.getPosterityIdsByNums(bizId, Collections.singletonList(u.get("万题库").getNum())))
                .containsExactlyInAnyOrder(u.get("万题库").getId(), u.get("2024").getId());
        // The names start at the given node and walk upward, stopping below the root; so the root
        // itself gives an empty list, as does a null business.
        assertThat(examUsageService.getParentNamesByBizIdAndNum(bizId, u.get("2024").getId())).containsExactly("2024", "万题库");
        assertThat(examUsageService.getParentNamesByBizIdAndNum(bizId, root)).isEmpty();
        assertThat(examUsageService.getParentNamesByBizIdAndNum(null, root)).isEmpty();

        // Counts are summed up the tree: 万题库 gets 2 from 2024, and the root gets 2 + 1 = 3 from
        // 2024 and 模考; the single tree returned shows that the four usages form one root.
        List<ExamUsageListRsp> counted = examUsageService.buildExamUsageTrees(Sets.newHashSet(u.values()),
                ImmutableMap.of(u.get("2024").getId(), 2, u.get("模考").getId(), 1));
        assertThat(counted).hasSize(1);
        assertThat(counted.get(0).getExamCount()).isEqualTo(3);
        assertThat(counted.get(0).getChildren()).filteredOn(n -> n.getName().equals("万题库"))
                .extracting(ExamUsageListRsp::getExamCount).containsExactly(2);
    }

    @Test
    void enableAndDelTakeUsagesOutOfTheTreeButNotOneWithExams() {
        Map<String, ExamUsage> u = tree();
        ExamUsageEnableReq enable = new ExamUsageEnableReq();
        enable.setNum(u.get("万题库").getNum());
        enable.setEnable(0);
        examUsageService.enable(enable);
        // Disabling 万题库 hides its whole subtree, including 2024, and drops it from the descendant
        // ids.
        assertThat(show(examUsageService.query())).isEqualTo("全部用途(模考)");
        assertThat(examUsageService.getPosterityIds(bizId, u.get("全部用途").getId())).doesNotContain(u.get("万题库").getId());
        enable.setEnable(1);
        // Enabling it again brings back the subtree unchanged.
        examUsageService.enable(enable);
        assertThat(show(examUsageService.query())).isEqualTo("全部用途(万题库(2024),模考)");
        enable.setEnable(null);
        // A null enable flag is rejected.
        assertThatThrownBy(() -> examUsageService.enable(enable)).isInstanceOf(IllegalArgumentException.class);

        Exam exam = new Exam();
        exam.setNum("e" + System.nanoTime());
        exam.setBizId(bizId);
        exam.setExamName("2024第一套");
        exam.setUsageId(u.get("2024").getId());
        exam.setEnabled(1);
        // The exam is inserted straight through the mapper and attached to 2024, a child of the
        // usage that is about to be deleted.
        examMapper.insert(exam);
        ExamUsageDelReq del = new ExamUsageDelReq();
        del.setNum(u.get("万题库").getNum());
        // Deleting 万题库 fails because its descendant 2024 holds an exam, so the check covers the
        // whole subtree.
        assertThatThrownBy(() -> examUsageService.del(del)).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("用途下已有试卷，不能删除");

        del.setNum(u.get("模考").getNum());
        examUsageService.del(del);
        assertThat(show(examUsageService.query())).isEqualTo("全部用途(万题库(2024))");
        // Deletion is soft: the row stays with enabled set to 0 and still appears in
        // getAllByBizId.
        assertThat(examUsageMapper.queryByNum(del.getNum()).getEnabled()).isZero();
        assertThat(usages()).containsKey("模考");
        del.setNum("no-such-num");
        examUsageService.del(del);
        // Deleting an unknown num does nothing, so all four rows remain, including the
        // soft-deleted one.
        assertThat(examUsageService.getAllByBizId(bizId)).hasSize(4);
    }
}
