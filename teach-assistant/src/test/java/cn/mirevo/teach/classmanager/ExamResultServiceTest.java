/*
 * Integration tests for ExamResultService, checked against the database through ExamResultMapper
 * with data built by ClassExamFixture. One test shows insertOrUpdate matching a committed result
 * to the student's existing class-exam row by user and class exam rather than by number. The same
 * test shows insertOrUpdate inserting a new row for an answer outside any class. The other test
 * checks statistic, which aggregates committed results per class exam and omits class exams that
 * have none.
 */
package cn.mirevo.teach.classmanager;

import static org.assertj.core.api.Assertions.assertThat;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.service.ExamResultService;
import cn.mirevo.teach.assistant.dao.dto.ClassExamStaticDto;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.enums.ClassExamType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ExamResultServiceTest extends TeachTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ExamResultService examResultService;
    @Autowired
    private ExamResultMapper examResultMapper;

    @Test
    void insertsOrUpdatesTheResultOfAStudent() {
        ClassExamFixture f = ClassExamFixture.create(context, 2);
        Exam exam = f.addExam("paper", "A", "B");
        // Adding the exam to the class already gives each of the two students a result row; this
        // student's row is read back as assigned.
        ClassExam classExam = f.addToClass(ClassExamType.MOCK_EXAM.getValue(), exam).get(0);
        Long student = f.studentIds.get(0);
        ExamResult assigned = examResultMapper.queryByUserIdAndClassExamId(student, classExam.getId(), exam.getId());
        // The remark is set on the assigned row so the test can see that insertOrUpdate leaves it
        // alone, since committed carries no remark.
        assigned.setTeacherRemark("kept");
        examResultMapper.updateById(assigned);

        // the committed answer lands on the result the class exam gave the student
        ExamResult committed = result(f, exam, classExam, student, "15");
        examResultService.insertOrUpdate(committed);
        ExamResult row = examResultMapper.queryByUserIdAndClassExamId(student, classExam.getId(), exam.getId());
        // Same id and the assigned num, not committed's own num: the update went into the existing
        // row and kept its number.
        assertThat(row.getId()).isEqualTo(assigned.getId());
        assertThat(row.getNum()).isEqualTo(assigned.getNum());
        assertThat(row.getExamStatus()).isEqualTo(2);
        assertThat(row.getExamScore()).isEqualByComparingTo("15");
        assertThat(row.getExamCommitTime()).isNotNull();
        assertThat(row.getTeacherRemark()).isEqualTo("kept");

        // A fresh num and score 20 still update the assigned row. The class exam keeps its two
        // rows, one per student, and the new score is found under the assigned number.
        committed.setNum("N" + ClassExamFixture.uid());
        committed.setExamScore(new BigDecimal("20"));
        examResultService.insertOrUpdate(committed);
        assertThat(examResultMapper.queryResultByClassExamId(f.bizId, classExam.getId())).hasSize(2);
        assertThat(examResultMapper.queryResultByNum(assigned.getNum()).getExamScore()).isEqualByComparingTo("20");

        // an answer outside any class gets a result of its own
        ExamResult outside = result(f, exam, null, student, "5");
        // result() leaves both class ids unset here; the stored row reads 0 for each and an empty
        // remark.
        examResultService.insertOrUpdate(outside);
        ExamResult outsideRow = examResultMapper.queryResultByNum(outside.getNum());
        assertThat(outsideRow.getClassExamId()).isZero();
        assertThat(outsideRow.getClassId()).isZero();
        assertThat(outsideRow.getTeacherRemark()).isEmpty();
        // Three rows for the exam: the two assigned rows plus the one outside any class.
        assertThat(examResultMapper.queryResultByExamId(f.bizId, exam.getId())).hasSize(3);
    }

    @Test
    void countsCommittedResultsByClassExam() {
        ClassExamFixture f = ClassExamFixture.create(context, 3);
        Exam exam = f.addExam("paper", "A", "B");
        Exam other = f.addExam("other", "A", "B");
        Exam none = f.addExam("none", "A");
        // Three class exams of 2, 2 and 1 questions; the exam named none gets no answers.
        List<ClassExam> classExams = f.addToClass(ClassExamType.MOCK_EXAM.getValue(), exam, other, none);
        // The assertions below imply addExam's letters are the right answers, each worth 10: A,B
        // scores 20 at rate 1, A,A scores 10 at rate 0.5, and B,A on other scores 0.
        f.answer(exam, f.studentIds.get(0), "A", "B");
        f.answer(exam, f.studentIds.get(1), "A", "A");
        f.answer(other, f.studentIds.get(2), "B", "A");

        Map<Long, ClassExamStaticDto> stats = examResultService.statistic(
                classExams.stream().map(ClassExam::getId).collect(Collectors.toList())).stream()
                .collect(Collectors.toMap(ClassExamStaticDto::getClassExamId, Function.identity()));
        // Only class exams with at least one committed result appear, so the id of the exam named
        // none is absent.
        assertThat(stats).containsOnlyKeys(classExams.get(0).getId(), classExams.get(1).getId());
        ClassExamStaticDto first = stats.get(classExams.get(0).getId());
        assertThat(first.getExamCount()).isEqualTo(2);
        assertThat(first.getMaxScore()).isEqualByComparingTo("20");
        assertThat(first.getMinScore()).isEqualByComparingTo("10");
        // The average of 20 and 10 is 15, and the right rate is the mean of 1 and 0.5, which is
        // 0.75.
        assertThat(first.getAverageScore()).isEqualByComparingTo("15");
        assertThat(first.getRightRate()).isEqualByComparingTo("0.75");
        ClassExamStaticDto second = stats.get(classExams.get(1).getId());
        assertThat(second.getExamCount()).isEqualTo(1);
        assertThat(second.getMaxScore()).isEqualByComparingTo("0");

        // Both an empty id list and an id with no results give an empty list rather than an error.
        assertThat(examResultService.statistic(Collections.emptyList())).isEmpty();
        assertThat(examResultService.statistic(Arrays.asList(-1L))).isEmpty();
    }

    /**
     * Builds a committed result with status 2, rate 0.5, commit time now and a unique num. With
     * classExam null it sets no class ids at all.
     */
    private static ExamResult result(ClassExamFixture f, Exam exam, ClassExam classExam, Long student, String score) {
        ExamResult result = new ExamResult();
        result.setNum("N" + ClassExamFixture.uid());
        result.setBizId(f.bizId);
        if (classExam != null) {
            result.setClassId(classExam.getClassId());
            result.setClassExamId(classExam.getId());
        }
        result.setExamId(exam.getId());
        result.setUserId(student);
        result.setExamStatus(2);
        result.setExamScore(new BigDecimal(score));
        result.setExamRightRate(new BigDecimal("0.5"));
        result.setExamCommitTime(new Date());
        result.setUpdateTime(new Date());
        return result;
    }
}
