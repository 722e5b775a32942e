/*
 * Checks the knowledge statistics service. Its rows hold finish and wrong counts per knowledge
 * point, question and class exam of one business. Tests either index answers through
 * AnswerEsService or write rows straight through the service, then call the service. They read the
 * table back with KnowledgeStaticMapper through rows(), which keys each row by its ids relative to
 * base. Every test gets its business from the @BeforeEach hook and offsets all ids by base, so
 * rows() sees only this test's rows.
 */
package cn.mirevo.teach.knowledge;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgeStaticMapper;
import cn.mirevo.teach.assistant.knowledge.dto.RefreshKnowledgeStaticReq;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeStaticService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class KnowledgeStaticServiceTest extends TeachTestBase {

    @Autowired
    private KnowledgeStaticService knowledgeStaticService;
    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private KnowledgeStaticMapper knowledgeStaticMapper;

    private Long bizId;
    /** knowledge, question and class exam ids of this business start here, so its rows keep to themselves */
    private long base;

    @BeforeEach
    void business() {
        // Each test runs in the business returned here. rows() reads only rows with this bizId, so
        // rows left by other tests stay out of the assertions.
        bizId = newBusinessInForce("统计测试商户");
        // Relative ids in these tests stay below 1000. With bizId 7 the base is 7000, so knowledge
        // 1, question 501 and class exam 31 become 7001, 7501 and 7031, clear of the ids of any
        // other business.
        base = bizId * 1000;
    }

    /**
     * Builds one answer document. A null classExam leaves classExamId null, which makes the answer
     * count as outside any class exam. Each knowledge id becomes an offset acknowledge id, so one
     * answer touches one stats row per knowledge point.
     */
    private AnswerEsModel answer(long userId, long question, Long classExam, int right, long... knowledge) {
        AnswerEsModel model = new AnswerEsModel();
        // The nanoTime suffix gives each document built in a test a different num.
        model.setNum("a" + System.nanoTime());
        model.setBizId(bizId);
        model.setClassId(base + 900);
        model.setClassExamId(classExam == null ? null : base + classExam);
        model.setExamId(base + 800);
        model.setUserId(userId);
        model.setQuestionId(base + question);
        model.setAnswerIsRight(right);
        model.setAcknowledgeIds(Arrays.stream(knowledge).map(k -> base + k).boxed().collect(Collectors.toList()));
        return model;
    }

    /**
     * Builds a stored row. Class exam 0 stays 0 instead of being offset, since 0 marks a row
     * outside any class exam and rows() maps it back to 0.
     */
    private KnowledgeStatic stat(long knowledge, long question, long classExam, int finish, int wrong) {
        KnowledgeStatic s = new KnowledgeStatic();
        s.setNum("ks" + System.nanoTime());
        s.setBizId(bizId);
        s.setKnowledgeId(base + knowledge);
        s.setQuestionId(base + question);
        s.setClassExamId(classExam == 0 ? 0 : base + classExam);
        s.setFinishCount(finish);
        s.setWrongCount(wrong);
        return s;
    }

    /** "knowledge-question-classExam" (relative to base) to "finish/wrong" */
    private Map<String, String> rows() {
        // Collectors.toMap throws IllegalStateException on a duplicate key. Two stored rows for
        // the same knowledge, question and class exam therefore fail the test here.
        List<KnowledgeStatic> list = knowledgeStaticMapper.selectList(new LambdaQueryWrapper<KnowledgeStatic>()
                .eq(KnowledgeStatic::getBizId, bizId));
        return list.stream().collect(Collectors.toMap(
                s -> (s.getKnowledgeId() - base) + "-" + (s.getQuestionId() - base) + "-" + (s.getClassExamId() == 0 ? 0 : s.getClassExamId() - base),
                s -> s.getFinishCount() + "/" + s.getWrongCount()));
    }

    @Test
    void updateStaticCountStoresTheAnswerIndexCountsOfEachClassExam() {
        answerEsService.batchInsert(bizId, Arrays.asList(
                answer(1, 501, 31L, 1, 1, 2), answer(2, 501, 31L, 0, 1, 2), answer(3, 501, 31L, 1, 1, 2)));
        // Only one answer on question 501 is passed, yet both knowledge rows of 501 in class exam
        // 31 read 3/1: that count comes from all three indexed answers, one of them wrong. The two
        // answers on 502 have no class exam and are not indexed, so knowledge 1 gets 2/1 from the
        // list itself, keyed with class exam 0.
        knowledgeStaticService.updateStaticCount(bizId, Arrays.asList(
                answer(2, 501, 31L, 0, 1, 2), answer(4, 502, null, 1, 1), answer(5, 502, null, 0, 1)));
        assertThat(rows()).containsOnly(
                entry("1-501-31", "3/1"), entry("2-501-31", "3/1"), entry("1-502-0", "2/1"));

        // answers outside a class exam add to what is stored
        knowledgeStaticService.updateStaticCount(bizId, Arrays.asList(answer(4, 502, null, 1, 1), answer(5, 502, null, 0, 1)));
        // The same two answers again: 2/1 plus 2/1 gives 4/2.
        assertThat(rows()).containsEntry("1-502-0", "4/2");
    }

    /**
     * AbstractMap.SimpleEntry lets the map assertions compare key and value pairs.
     */
    private static Map.Entry<String, String> entry(String key, String value) {
        return new java.util.AbstractMap.SimpleEntry<>(key, value);
    }

    @Test
    void insertOrUpdateKeepsOneRowPerKnowledgeQuestionAndClassExam() {
        knowledgeStaticService.insertOrUpdate(Arrays.asList(stat(1, 601, 0, 0, 0), stat(2, 601, 0, 0, 0)));
        // (1,601,0) already exists and takes 2/1 without a second row. (1,601,7) differs only in
        // class exam, so it becomes a new row.
        knowledgeStaticService.insertOrUpdate(Arrays.asList(stat(1, 601, 0, 2, 1), stat(1, 601, 7, 1, 0)));
        assertThat(rows()).containsOnly(entry("1-601-0", "2/1"), entry("2-601-0", "0/0"), entry("1-601-7", "1/0"));
        // An empty list writes nothing, so the three rows remain.
        knowledgeStaticService.insertOrUpdate(Collections.emptyList());
        assertThat(rows()).hasSize(3);
    }

    @Test
    void deleteTakesTheKnowledgeAndQuestionSetsAndDeleteByQuestionIdTheQuestions() {
        knowledgeStaticService.insertOrUpdate(Arrays.asList(
                stat(1, 701, 0, 0, 0), stat(2, 702, 0, 0, 0), stat(3, 701, 0, 0, 0), stat(1, 703, 5, 0, 0), stat(4, 704, 0, 0, 0)));
        // Deleting (1,701) and (2,702) keeps 3-701-0, whose knowledge is not listed, and 1-703-5,
        // whose question is not listed.
        knowledgeStaticService.delete(Arrays.asList(stat(1, 701, 0, 0, 0), stat(2, 702, 0, 0, 0)));
        assertThat(rows()).containsOnlyKeys("3-701-0", "1-703-5", "4-704-0");
        // Removes every row of questions 703 and 704 in this business, the class exam 5 row
        // included.
        knowledgeStaticService.deleteByQuestionId(bizId, Arrays.asList(base + 703, base + 704));
        assertThat(rows()).containsOnlyKeys("3-701-0");
        // A null business with question 701, then an empty delete list: neither removes 3-701-0.
        knowledgeStaticService.deleteByQuestionId(null, Collections.singletonList(base + 701));
        knowledgeStaticService.delete(Collections.emptyList());
        assertThat(rows()).containsOnlyKeys("3-701-0");
    }

    @Test
    void deleteRemovesOnlyTheListedPairsEachInItsOwnBusiness() {
        knowledgeStaticService.insertOrUpdate(Arrays.asList(
                stat(1, 701, 0, 0, 0), stat(2, 702, 0, 0, 0), stat(1, 702, 0, 0, 0), stat(2, 701, 0, 0, 0)));
        KnowledgeStatic other = stat(3, 703, 0, 0, 0);
        // Moving this row to a second business shows that each listed row is looked up under its
        // own bizId.
        other.setBizId(newBusinessInForce("统计测试商户二"));
        knowledgeStaticService.insertOrUpdate(Collections.singletonList(other));
        knowledgeStaticService.delete(Arrays.asList(stat(1, 701, 0, 0, 0), stat(2, 702, 0, 0, 0), other));
        assertThat(rows()).containsOnlyKeys("1-702-0", "2-701-0");
        assertThat(knowledgeStaticMapper.selectCount(new LambdaQueryWrapper<KnowledgeStatic>()
                .eq(KnowledgeStatic::getBizId, other.getBizId()))).isZero();
    }

    @Test
    void refreshKnowStaticRecountsTheChosenClassExamsOrWholeBusinesses() {
        // Question 801 in class exam 41 is answered twice with knowledge 1, once wrong. Question
        // 802 in class exam 42 is answered once, wrong, with knowledge 2. The stored 9/9 rows make
        // any recount visible.
        answerEsService.batchInsert(bizId, Arrays.asList(
                answer(1, 801, 41L, 1, 1), answer(2, 801, 41L, 0, 1), answer(1, 802, 42L, 0, 2)));
        knowledgeStaticService.insertOrUpdate(Arrays.asList(stat(1, 801, 41, 9, 9), stat(2, 802, 42, 9, 9)));

        RefreshKnowledgeStaticReq req = new RefreshKnowledgeStaticReq();
        req.setBizIds(Collections.singletonList(bizId));
        req.setClassExamIds(Collections.singletonList(base + 41));
        // Only class exam 41 is recounted: 1-801-41 falls to 2/1 while 2-802-42 keeps 9/9.
        knowledgeStaticService.refreshKnowStatic(req);
        assertThat(rows()).containsOnly(entry("1-801-41", "2/1"), entry("2-802-42", "9/9"));

        req.setClassExamIds(null);
        // With no class exam ids the whole business is recounted, and 2-802-42 becomes 1/1.
        knowledgeStaticService.refreshKnowStatic(req);
        assertThat(rows()).containsOnly(entry("1-801-41", "2/1"), entry("2-802-42", "1/1"));

        knowledgeStaticService.insertOrUpdate(Collections.singletonList(stat(1, 801, 41, 5, 5)));
        // A null request also recounts this business, replacing the 5/5 just written with 2/1
        // again.
        knowledgeStaticService.refreshKnowStatic(null);
        assertThat(rows()).containsEntry("1-801-41", "2/1");

        RefreshKnowledgeStaticReq noBiz = new RefreshKnowledgeStaticReq();
        // A request with no bizIds is refused; the message says bizIds is required unless all
        // businesses are meant.
        assertThatThrownBy(() -> knowledgeStaticService.refreshKnowStatic(noBiz))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("非所有商户时，bizIds必传");
    }
}
