/*
 * Integration tests for UserRankService covering three jobs: ranking the students of one business
 * by how many questions they finished, logging rank changes and clearing old logs, and the task
 * that ranks all businesses. Each test builds students and class exams with ClassExamFixture and
 * reads results back through StuTotalRankMapper and StuRankLogMapper. The helper answered gives
 * three students finish counts of 5, 3 and 2. The helpers ranks and statuses turn the stored rows
 * into lists and maps in the fixture's student order, so they can be compared exactly.
 */
package cn.mirevo.teach.classmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.req.AnswerItemDto;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.service.AnswerService;
import cn.mirevo.teach.assistant.classmanager.dto.RankUpdateReq;
import cn.mirevo.teach.assistant.classmanager.service.UserRankService;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.StuRankLog;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.mapper.StuRankLogMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.enums.ClassExamType;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class UserRankServiceTest extends TeachTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private UserRankService userRankService;
    @Autowired
    private StuTotalRankMapper stuTotalRankMapper;
    @Autowired
    private StuRankLogMapper stuRankLogMapper;

    @Test
    void ranksStudentsByFinishedQuestions() {
        ClassExamFixture f = answered();
        RankUpdateReq req = rankReq(f, f.studentIds);
        userRankService.updateUserRank(req);
        // Counts 5, 3 and 2 give ranks 1, 2, 3 in student order.
        assertThat(ranks(f)).containsExactly(row(5, 1), row(3, 2), row(2, 3));

        // one student catches up: his row is updated and the whole business re-ranked
        Exam exam = f.addExam("more", "A", "B", "C");
        // Three more finished questions raise the third student from 2 to 5, though only one of
        // the answers is right.
        f.answer(exam, f.studentIds.get(2), "A", "A", "A");
        // Only the third student is in this request, yet the second student's rank changes too.
        userRankService.updateUserRank(rankReq(f, Collections.singletonList(f.studentIds.get(2))));
        // Ties share the top rank and the next rank skips: both students with 5 are ranked 1, and
        // the one with 3 becomes 3 rather than 2.
        assertThat(ranks(f)).containsExactly(row(5, 1), row(3, 3), row(5, 1));
        // Still three rows: the third student's row was updated, not duplicated.
        assertThat(stuTotalRankMapper.countListByBizId(f.bizId)).isEqualTo(3);

        // no business or no students: nothing happens
        userRankService.updateUserRank(rankReq(f, Collections.emptyList()));
        // A null bizId with real students is a no-op as well; ranks stay as they were before both
        // calls.
        RankUpdateReq noBiz = rankReq(f, f.studentIds);
        noBiz.setBizId(null);
        userRankService.updateUserRank(noBiz);
        assertThat(ranks(f)).containsExactly(row(5, 1), row(3, 3), row(5, 1));
    }

    @Test
    void logsRankChangesAndClearsOldLogs() {
        ClassExamFixture f = answered();
        userRankService.updateUserRank(rankReq(f, f.studentIds));
        RankUpdateReq logReq = new RankUpdateReq();
        logReq.setBizIds(Collections.singletonList(f.bizId));
        // Logs the current ranks of the listed business.
        userRankService.refreshRankLogTask(logReq);
        // a first log counts from rank 0
        assertThat(stuRankLogMapper.queryRankStatusByUserIds(f.bizId, f.studentIds)).containsExactlyInAnyOrderEntriesOf(
                statuses(f, -1, -2, -3));

        // The third student reaches 5 and ties the first, giving ranks 1, 3, 1 as in the test
        // above.
        Exam exam = f.addExam("more", "A", "B", "C");
        f.answer(exam, f.studentIds.get(2), "A", "A", "A");
        userRankService.updateUserRank(rankReq(f, f.studentIds));
        // Each status is the previously logged rank minus the new rank: 1-1=0, 2-3=-1 and 3-1=2.
        // The first log used 0 as the previous rank, which gave -1, -2 and -3.
        userRankService.refreshRankLogTask(logReq);
        // last rank minus this rank: 1-1, 2-3, 3-1
        assertThat(stuRankLogMapper.queryRankStatusByUserIds(f.bizId, f.studentIds)).containsExactlyInAnyOrderEntriesOf(
                statuses(f, 0, -1, 2));
        // queryRankByUserIds returns the latest logged rank of each student.
        assertThat(stuRankLogMapper.queryRankByUserIds(f.bizId, f.studentIds)).containsExactlyInAnyOrderEntriesOf(
                statuses(f, 1, 3, 1));

        // Without isAllBiz and bizIds the task refuses, with a message saying bizIds are required
        // when it is not run for all merchants.
        assertThatThrownBy(() -> userRankService.refreshRankLogTask(new RankUpdateReq()))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("非所有商户时，bizIds必传");

        // Log rows are aged by the date passed to log(). clearRankLogJob removes the one three
        // weeks old and keeps the one 13 days old, so the cutoff lies between those ages.
        StuRankLog old = log(f, DateUtils.addWeeks(new Date(), -3));
        StuRankLog recent = log(f, DateUtils.addDays(new Date(), -13));
        userRankService.clearRankLogJob();
        assertThat(stuRankLogMapper.selectById(old.getId())).isNull();
        assertThat(stuRankLogMapper.selectById(recent.getId())).isNotNull();
    }

    @Test
    void rankTaskRanksCommittedStudentsOfBusinessesInForce() {
        ClassExamFixture f = ClassExamFixture.create(context, 3);
        Exam exam = f.addExam("paper", "A", "B");
        f.addToClass(ClassExamType.MOCK_EXAM.getValue(), exam);
        f.answer(exam, f.studentIds.get(0), "A", "B");
        // Both committing students finish two questions, so both rank 1 even though only the first
        // answers right.
        f.answer(exam, f.studentIds.get(1), "B", "B");
        // the third answers but never commits
        answerOnly(f, exam, f.studentIds.get(2));

        // The fixture built with true as its third argument, named expired, has a student who
        // commits an answer yet must get no rank row.
        ClassExamFixture expired = ClassExamFixture.create(context, 1, true);
        Exam expiredExam = expired.addExam("paper", "A");
        expired.addToClass(ClassExamType.MOCK_EXAM.getValue(), expiredExam);
        expired.answer(expiredExam, expired.studentIds.get(0), "A");

        RankUpdateReq all = new RankUpdateReq();
        all.setIsAllBiz(1);
        // With isAllBiz set and no bizId or user list, the task still ranks f's business.
        userRankService.updateUserRankTask(all);
        // Only the two committed students get rows; the answer answerOnly left uncommitted is not
        // counted.
        assertThat(stuTotalRankMapper.queryListByUserIds(f.bizId, f.studentIds)).extracting(StuTotalRank::getUserId)
                .containsExactlyInAnyOrder(f.studentIds.get(0), f.studentIds.get(1));
        assertThat(stuTotalRankMapper.queryListByUserIds(f.bizId, f.studentIds)).extracting(StuTotalRank::getUserRank)
                .containsOnly(1);
        // No rank rows exist for the business created with the true flag.
        assertThat(stuTotalRankMapper.countListByBizId(expired.bizId)).isZero();
    }

    /** three students who finished 5, 3 and 2 questions */
    private ClassExamFixture answered() {
        ClassExamFixture f = ClassExamFixture.create(context, 3);
        Exam three = f.addExam("three", "A", "B", "C");
        Exam two = f.addExam("two", "A", "B");
        f.addToClass(ClassExamType.HOMEWORK.getValue(), three, two);
        // First student: 3 + 2 = 5 finished, including two wrong answers; second: 3 with one
        // wrong; third: 2.
        f.answer(three, f.studentIds.get(0), "A", "B", "C");
        f.answer(two, f.studentIds.get(0), "C", "C");
        f.answer(three, f.studentIds.get(1), "A", "B", "D");
        f.answer(two, f.studentIds.get(2), "A", "B");
        return f;
    }

    /**
     * Writes an answer of A to every question, numbered from 1, through wrapAnswerTransaction with
     * a zero amount. The test relies on this leaving the answer uncommitted, unlike f.answer.
     */
    private void answerOnly(ClassExamFixture f, Exam exam, Long studentId) {
        AnswerReq req = new AnswerReq();
        req.setExamNum(exam.getNum());
        List<AnswerItemDto> items = new ArrayList<>();
        List<Questions> questions = f.questionsOf(exam);
        for (int i = 0; i < questions.size(); i++) {
            AnswerItemDto item = new AnswerItemDto();
            item.setNum(questions.get(i).getNum());
            item.setSeq(i + 1);
            item.setAnswer("A");
            items.add(item);
        }
        req.setAnswerList(items);
        context.getBean(AnswerService.class).wrapAnswerTransaction(req, studentId, f.bizId, BigDecimal.ZERO);
    }

    /**
     * Builds a single-business request; the user list becomes a set, so duplicate ids collapse.
     */
    private static RankUpdateReq rankReq(ClassExamFixture f, List<Long> userIds) {
        RankUpdateReq req = new RankUpdateReq();
        req.setBizId(f.bizId);
        req.setUserIds(Sets.newHashSet(userIds));
        return req;
    }

    /** finish count and rank of the fixture's students, in their order */
    private List<List<Integer>> ranks(ClassExamFixture f) {
        // Rows are keyed by user id and then read in studentIds order. A student without a row
        // yields null and fails on getFinishCount, and two rows for one user make toMap throw.
        Map<Long, StuTotalRank> rows = stuTotalRankMapper.queryListByUserIds(f.bizId, f.studentIds).stream()
                .collect(Collectors.toMap(StuTotalRank::getUserId, r -> r));
        return f.studentIds.stream().map(rows::get).map(r -> row(r.getFinishCount(), r.getUserRank()))
                .collect(Collectors.toList());
    }

    /**
     * A two-element list, so rows compare by value under containsExactly.
     */
    private static List<Integer> row(Integer finishCount, Integer rank) {
        List<Integer> row = new ArrayList<>();
        row.add(finishCount);
        row.add(rank);
        return row;
    }

    /**
     * Pairs values with students by index; passing more values than there are students throws
     * IndexOutOfBoundsException.
     */
    private static Map<Long, Integer> statuses(ClassExamFixture f, int... values) {
        Map<Long, Integer> map = new java.util.HashMap<>();
        for (int i = 0; i < values.length; i++) {
            map.put(f.studentIds.get(i), values[i]);
        }
        return map;
    }

    /**
     * Inserts a log row for the first student with rank 1 and status 0. rankTime is used as rank,
     * create and update time, so the clear job sees the row as that old whichever of these dates
     * it checks.
     */
    private StuRankLog log(ClassExamFixture f, Date rankTime) {
        StuRankLog log = new StuRankLog();
        log.setNum("L" + ClassExamFixture.uid());
        log.setBizId(f.bizId);
        log.setUserId(f.studentIds.get(0));
        log.setRankTime(rankTime);
        log.setUserRank(1);
        log.setRankStatus(0);
        log.setCreateTime(rankTime);
        log.setUpdateTime(rankTime);
        stuRankLogMapper.insert(log);
        return log;
    }
}
