/*
 * Integration tests for the student learning report. The report fixture stores per-knowledge
 * statistics and a rank row for student 1 directly through the mappers, and submits answers
 * through AnswerService, which is where the range reports read from. query and querySecondReport
 * work from the stored statistics and rank, while the range methods work from answers submitted
 * within a date window. The last test also calls, one by one, the lower-level pieces used for
 * several students at once.
 */
package cn.mirevo.teach.stuclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.req.AnswerItemDto;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.service.AnswerService;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserKnowledgeStaticMapper;
import cn.mirevo.teach.assistant.stuclient.dto.KnowledgeAccuracy;
import cn.mirevo.teach.assistant.stuclient.req.LearningReportReq;
import cn.mirevo.teach.assistant.stuclient.rsp.LearningReportRsp;
import cn.mirevo.teach.assistant.stuclient.service.LearningReportService;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class LearningReportServiceTest extends TeachTestBase {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private LearningReportService service;
    @Autowired
    private AnswerService answerService;
    @Autowired
    private UserKnowledgeStaticMapper userKnowledgeStaticMapper;
    @Autowired
    private StuTotalRankMapper stuTotalRankMapper;

    @AfterEach
    void logout() {
        StudentLoginUtils.setCurrentStudent(null);
    }

    /**
     * Student 1: statistics K1 4 answers 1 wrong, K2 2 answers 2 wrong, rank 3 of 6 answers; in the
     * answer index A, C, C on the paper (K1: 2 of 2 right, K2: 1 of 2). Student 2 answers the paper
     * and a second one all right, so has more answers.
     */
    private StudentFixture report() {
        StudentFixture f = new StudentFixture(ctx);
        // Each row holds finish and wrong counts. Accuracy below works out as (finish - wrong) /
        // finish, for example (4 - 1) / 4 = 75%.
        statics(f, f.student1, f.k1, 4, 1);
        statics(f, f.student1, f.k2, 2, 2);
        statics(f, f.student2, f.k1, 2, 0);
        StuTotalRank rank = new StuTotalRank();
        rank.setNum("T" + f.next());
        rank.setBizId(f.bizId);
        rank.setUserId(f.student1);
        rank.setFinishCount(6);
        rank.setUserRank(3);
        stuTotalRankMapper.insert(rank);
        // The second paper, made with the usage's id, is answered only by student 2 and adds to
        // student 2's answers in range.
        answer(f, f.exam, f.student1, "A", "C", "C");
        answer(f, f.exam, f.student2, "A", "B", "C");
        answer(f, f.exam(f.usage.getId()), f.student2, "A", "B", "C");
        return f;
    }

    private void statics(StudentFixture f, long user, KnowledgePoint k, int finish, int wrong) {
        UserKnowledgeStatic s = new UserKnowledgeStatic();
        s.setBizId(f.bizId);
        s.setUserId(user);
        s.setClassId(f.classId);
        s.setClassExamId(f.classExam.getId());
        s.setKnowledgeId(k.getId());
        s.setFinishCount(finish);
        s.setWrongCount(wrong);
        userKnowledgeStaticMapper.insert(s);
    }

    private void answer(StudentFixture f, Exam exam, long student, String... answers) {
        AnswerReq req = new AnswerReq();
        req.setExamNum(exam.getNum());
        List<AnswerItemDto> items = Lists.newArrayList();
        for (int i = 0; i < answers.length; i++) {
            AnswerItemDto item = new AnswerItemDto();
            item.setNum(f.questions.get(i).getNum());
            item.setSeq(i + 1);
            item.setAnswer(answers[i]);
            items.add(item);
        }
        req.setAnswerList(items);
        answerService.wrapAnswerTransaction(req, student, f.bizId, new BigDecimal(60));
    }

    /**
     * Flattens the top level and its direct children into a num-to-accuracy map. Deeper levels are
     * not reached, and toMap throws if a num repeats.
     */
    private static Map<String, String> accuracies(List<KnowledgeAccuracy> list) {
        List<KnowledgeAccuracy> flat = Lists.newArrayList(list);
        list.stream().filter(a -> a.getChildren() != null).forEach(a -> flat.addAll(a.getChildren()));
        return flat.stream().collect(Collectors.toMap(KnowledgeAccuracy::getNum, KnowledgeAccuracy::getAccuracy));
    }

    @Test
    void reportAndItsSecondLevel() {
        StudentFixture f = report();
        f.login(f.student1);
        List<KnowledgeAccuracy> all = service.query();
        // The root sums both points: 6 answers with 3 wrong gives 50.00%. K1 has 3 right of 4
        // (75.00%) and K2 none of 2 (0.00%).
        assertThat(all).extracting(KnowledgeAccuracy::getNum, KnowledgeAccuracy::getAccuracy,
                KnowledgeAccuracy::getQuestionTotal).containsExactly(tuple(f.root.getNum(), "50.00%", 6));
        assertThat(all.get(0).getChildren()).extracting(KnowledgeAccuracy::getNum, KnowledgeAccuracy::getAccuracy)
                .containsExactly(tuple(f.k1.getNum(), "75.00%"), tuple(f.k2.getNum(), "0.00%"));

        LearningReportRsp second = service.querySecondReport();
        // Rank and total come from the stored rank row (3 and 6), and the accuracy matches the
        // root's.
        assertThat(second.getRank()).isEqualTo(3);
        assertThat(second.getQuestionTotal()).isEqualTo(6);
        assertThat(second.getAccuracy().getAccuracy()).isEqualTo("50.00%");

        // student 2 has statistics but no rank row
        f.login(f.student2);
        // With no rank row the second report is null. Student 2's 2 answers on K1, none wrong,
        // give 100.00%.
        assertThat(service.querySecondReport()).isNull();
        List<KnowledgeAccuracy> other = service.query();
        assertThat(other.get(0).getAccuracy()).isEqualTo("100.00%");
        // no statistics under K2: its entry carries no accuracy
        assertThat(other.get(0).getChildren()).extracting(KnowledgeAccuracy::getAccuracy).containsExactly("100.00%", null);
    }

    @Test
    void rangesAndRanksFromTheAnswerIndex() {
        StudentFixture f = report();
        f.login(f.student1);
        LearningReportReq req = new LearningReportReq();
        // The window runs from one hour before now to one hour after, which takes in the answers
        // that report() just submitted.
        req.setStartDate(new Date(System.currentTimeMillis() - 3_600_000));
        req.setEndDate(new Date(System.currentTimeMillis() + 3_600_000));
        List<KnowledgeAccuracy> range = service.queryRange(req);
        // K1 holds the first and third questions and K2 the second and third, so the third counts
        // under both: 4 slots with 3 right, 75.00%. K1 is 2 of 2, and K2 is 1 of 2 because the
        // second question got C.
        assertThat(range).extracting(KnowledgeAccuracy::getAccuracy, KnowledgeAccuracy::getQuestionTotal)
                .containsExactly(tuple("75.00%", 4));
        assertThat(accuracies(range)).containsEntry(f.k1.getNum(), "100.00%").containsEntry(f.k2.getNum(), "50.00%");

        LearningReportRsp rank = service.querySecondReportRange(req);
        // Here the total counts each question once: 3, with 2 right, 66.67%. Student 2 answered
        // two papers and ranks 1, leaving student 1 at rank 2.
        assertThat(rank.getRank()).isEqualTo(2);
        assertThat(rank.getQuestionTotal()).isEqualTo(3);
        assertThat(rank.getAccuracy().getAccuracy()).isEqualTo("66.67%");
        f.login(f.student2);
        assertThat(service.querySecondReportRange(req).getRank()).isEqualTo(1);

        // a range before any answer: every point at zero, and no rank
        f.login(f.student1);
        LearningReportReq past = new LearningReportReq();
        // Only an end date one hour ago is set, so no answers fall in range. The root shows 0.00%
        // of 0 and there is no rank report.
        past.setEndDate(new Date(System.currentTimeMillis() - 3_600_000));
        assertThat(service.queryRange(past)).extracting(KnowledgeAccuracy::getAccuracy, KnowledgeAccuracy::getQuestionTotal)
                .containsExactly(tuple("0.00%", 0));
        assertThat(service.querySecondReportRange(past)).isNull();

        // the multi-search form the student data pages use, for several students at once
        List<Long> students = Lists.newArrayList(f.student1, f.student2);
        MultiSearchResponse multi = service.mutiSearchRange(req, f.bizId, students);
        SearchResponse mine = service.getRangeSearchResponse(multi, f.student1);
        // Statistics rows come back for both students: two for student 1 and one for student 2, as
        // inserted by report().
        List<UserKnowledgeStatic> statics = service.fetchUserKnowledgeStatistics(students, f.bizId);
        assertThat(statics).extracting(UserKnowledgeStatic::getUserId).containsOnly(f.student1, f.student2).hasSize(3);
        Map<Long, List<UserKnowledgeStatic>> byUser = statics.stream()
                .collect(Collectors.groupingBy(UserKnowledgeStatic::getUserId));
        List<KnowledgePoint> points = service.getknowledgePointList(f.bizId);
        // With Boolean.FALSE the result is the root alone with no children, at the same 75.00%
        // that queryRange gave.
        List<KnowledgeAccuracy> first = service.queryRangeByUserId(req, f.bizId, f.student1, byUser, points, mine,
                Boolean.FALSE);
        assertThat(first).extracting(KnowledgeAccuracy::getAccuracy, KnowledgeAccuracy::getChildren)
                .containsExactly(tuple("75.00%", null));
        // Lists the business's points with zeroed accuracy, with only the root at the top level.
        assertThat(service.initKnowledgeAccuracyList(points, f.bizId))
                .extracting(KnowledgeAccuracy::getNum, KnowledgeAccuracy::getAccuracy)
                .containsExactly(tuple(f.root.getNum(), "0.00%"));
    }
}
