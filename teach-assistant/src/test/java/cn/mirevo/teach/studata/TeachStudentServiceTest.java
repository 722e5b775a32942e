/*
 * Checks the student report service against StudyFixture data. One part is the global report of a
 * student: totals, right rates per first-level knowledge point and rank in each class. The other
 * is a student's exam data in one class: score, right rate, wrong question seqs, rank and the
 * filter by type. A new fixture with its own business id is built before every test, so tests
 * never see each other's rows. The exam tests add exams, class exams, results, ranks and answers
 * on top of it, either straight through the mappers or through the class exam and exam services
 * that create results and compute ranks.
 */
package cn.mirevo.teach.studata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.answer.service.ExamResultService;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamAddReq;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamService;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.StuClassExamRank;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuClassExamRankMapper;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.common.req.StudentClassExamDataReq;
import cn.mirevo.teach.common.req.StudentGlobalReportReq;
import cn.mirevo.teach.common.resp.ClassKnowledgeDto;
import cn.mirevo.teach.common.resp.StudentClassExamDataResp;
import cn.mirevo.teach.common.resp.StudentClassInfoDto;
import cn.mirevo.teach.common.resp.StudentGlobalReportResp;
import cn.mirevo.teach.common.service.TeachStudentService;

import com.kuaike.common.exception.BusinessException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

class TeachStudentServiceTest extends TeachTestBase {

    @Autowired
    private TeachStudentService teachStudentService;
    @Autowired
    private AutowireCapableBeanFactory beanFactory;
    @Autowired
    private ExamMapper examMapper;
    @Autowired
    private ClassExamMapper classExamMapper;
    @Autowired
    private ExamResultMapper examResultMapper;
    @Autowired
    private StuClassExamRankMapper stuClassExamRankMapper;
    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private ClassExamService classExamService;
    @Autowired
    private ExamResultService examResultService;
    @Autowired
    private ExamService examService;

    /**
     * Rebuilt before each test with a new business id.
     */
    private StudyFixture data;

    @BeforeEach
    void data() {
        // createBean injects StudyFixture's autowired fields, which new would leave null.
        data = beanFactory.createBean(StudyFixture.class).create();
    }

    @Test
    void globalReportOfAStudent() {
        // zhang's totals come from his total rank row: 4 finished, rank 1.
        StudentGlobalReportResp report = teachStudentService.getGlobalReportByStudentId(req(data.zhang));
        assertThat(report.getFinishTotalCount()).isEqualTo(4);
        assertThat(report.getFinishTotalRank()).isEqualTo(1);
        // Rates are per first-level point. k1a rolls up into k1 with 3 done and 1 wrong, so 2/3 =
        // 66.67%; k2 has 1 done and 0 wrong, so 100.00%.
        assertThat(report.getKnowledgeList()).extracting(ClassKnowledgeDto::getName, ClassKnowledgeDto::getFinishCount,
                ClassKnowledgeDto::getRightRate)
                .containsExactly(tuple("言语理解", 3, "66.67%"), tuple("数量关系", 1, "100.00%"));
        // Class ranks follow the answers given in that class. In c1, zhang has 3 against li's 2,
        // so he ranks 1; in c2 he also ranks 1.
        assertThat(report.getStudentClassInfos()).extracting(StudentClassInfoDto::getClassCode,
                StudentClassInfoDto::getClassTotalRank).containsExactly(tuple(data.c1Code, 1), tuple(data.c2Code, 1));

        // every class of the student counts, a class with no answers has no rank
        report = teachStudentService.getGlobalReportByStudentId(req(data.wang));
        // wang holds the third total rank. In c2 he ranks 2 behind zhang, though each has one
        // answer there.
        assertThat(report.getFinishTotalRank()).isEqualTo(3);
        assertThat(report.getStudentClassInfos()).extracting(StudentClassInfoDto::getClassName,
                StudentClassInfoDto::getClassTotalRank).containsExactly(tuple("二班", 2), tuple("三班", null));

        // a student with no answers and no statistics: no totals, the first level points at zero
        report = teachStudentService.getGlobalReportByStudentId(req(-5L));
        assertThat(report.getFinishTotalCount()).isNull();
        assertThat(report.getKnowledgeList()).extracting(ClassKnowledgeDto::getName, ClassKnowledgeDto::getRightRate)
                .containsExactly(tuple("言语理解", "0.00%"), tuple("数量关系", "0.00%"));
        assertThat(report.getStudentClassInfos()).isNull();
        // A null student id throws IllegalArgumentException instead of giving an empty report.
        assertThatThrownBy(() -> teachStudentService.getGlobalReportByStudentId(req(null)))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void globalReportWithAClassmateNotYetRanked() {
        // zhao joins c1 with one answer but no total rank row.
        long zhao = data.unranked();
        // zhang's ranks in c1 and c2 stay 1 with zhao in c1.
        assertThat(teachStudentService.getGlobalReportByStudentId(req(data.zhang)).getStudentClassInfos())
                .extracting(StudentClassInfoDto::getClassTotalRank).containsExactly(1, 1);
        // zhao is listed only in c1, and with no total rank row his class rank is null even though
        // he answered there.
        assertThat(teachStudentService.getGlobalReportByStudentId(req(zhao)).getStudentClassInfos())
                .extracting(StudentClassInfoDto::getClassCode, StudentClassInfoDto::getClassTotalRank)
                .containsExactly(tuple(data.c1Code, null));
    }

    @Test
    void classExamDataOfAStudent() {
        Exam homework = exam("作业一");
        Exam mock = exam("模考一");
        // Both are class exams of c1: the homework has type 1, the mock type 2, and the type
        // filter below keeps only the mock.
        ClassExam homeworkInClass = classExam(homework, 1);
        ClassExam mockInClass = classExam(mock, 2);
        // Drops the milliseconds, so the commit time read back compares equal even if the stored
        // column keeps only whole seconds.
        Date commit = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Only the homework gets a result and a rank; the mock stays unanswered.
        ExamResult result = new ExamResult();
        result.setNum("er" + data.bizId);
        result.setBizId(data.bizId);
        result.setClassId(data.c1);
        result.setExamId(homework.getId());
        result.setClassExamId(homeworkInClass.getId());
        result.setUserId(data.zhang);
        result.setExamStatus(2);
        result.setExamScore(new BigDecimal("8.50"));
        result.setExamRightRate(new BigDecimal("0.8500"));
        result.setExamCommitTime(commit);
        examResultMapper.insert(result);
        StuClassExamRank rank = new StuClassExamRank();
        rank.setBizId(data.bizId);
        rank.setClassExamId(homeworkInClass.getId());
        rank.setUserId(data.zhang);
        // The class exam rank is written straight to its table; the response reads 2 from this
        // row.
        rank.setRank(2);
        stuClassExamRankMapper.insert(rank);
        // Seq 1 is right, seq 2 wrong twice and seq 3 wrong. That is three wrong answers, but the
        // error count is 2 because the wrong seqs {2, 3} count once each.
        List<AnswerEsModel> answers = Arrays.asList(
                examAnswer(homework, homeworkInClass, 1, 1), examAnswer(homework, homeworkInClass, 2, 0),
                examAnswer(homework, homeworkInClass, 2, 0), examAnswer(homework, homeworkInClass, 3, 0));
        answerEsService.batchInsert(data.bizId, answers);

        StudentClassExamDataReq req = new StudentClassExamDataReq();
        req.setBizId(data.bizId);
        req.setStudentId(data.zhang);
        req.setClassCode(data.c1Code);
        List<StudentClassExamDataResp> list = teachStudentService.getClassExamData(req);
        // The mock, created later, is listed before the homework.
        assertThat(list).extracting(StudentClassExamDataResp::getExamName).containsExactly("模考一", "作业一");
        // The mock has no result row, so its score and error count stay null.
        assertThat(list.get(0).getScore()).isNull();
        assertThat(list.get(0).getErrorCount()).isNull();
        StudentClassExamDataResp done = list.get(1);
        // The stored 8.50 comes back as the string "8.50". The right rate 0.8500 is compared with
        // 0.85 by value, not by scale.
        assertThat(done.getScore()).isEqualTo("8.50");
        assertThat(done.getExamRightRate()).isEqualByComparingTo("0.85");
        assertThat(done.getExamCommitTime()).isEqualTo(commit);
        assertThat(done.getErrorCount()).isEqualTo(2);
        assertThat(done.getWrongSeqs()).containsExactlyInAnyOrder(2, 3);
        assertThat(done.getRank()).isEqualTo(2);

        // Type 2 keeps only the mock.
        req.setType(2);
        assertThat(teachStudentService.getClassExamData(req)).extracting(StudentClassExamDataResp::getExamName)
                .containsExactly("模考一");
        // An unknown class code is a BusinessException; a null code is an
        // IllegalArgumentException.
        req.setClassCode("no-such-class");
        assertThatThrownBy(() -> teachStudentService.getClassExamData(req)).isInstanceOf(BusinessException.class)
                .hasMessageContaining("班级编码参数异常");
        req.setClassCode(null);
        assertThatThrownBy(() -> teachStudentService.getClassExamData(req)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void classExamDataOfAStudentWithNoScoreOnceTheClassRanksAreComputed() {
        Exam mock = exam("模考二");
        ClassExamAddReq add = new ClassExamAddReq();
        add.setClassCode(data.c1Code);
        add.setType(2);
        add.setExamNum(mock.getNum());
        // Adding the mock to c1 through the service leaves an exam result row for zhang, which is
        // loaded below by class exam id.
        classExamService.add(add);
        ClassExam mockInClass = classExamMapper.selectByClassAndExam(data.bizId, data.c1, mock.getId());
        ExamResult scored = examResultMapper.queryByUserIdAndClassExamIds(data.zhang,
                Arrays.asList(mockInClass.getId())).get(0);
        // Only zhang is scored, with the same status 2 as the homework result above and a score of
        // 9.00.
        scored.setExamStatus(2);
        scored.setExamScore(new BigDecimal("9.00"));
        examResultService.insertOrUpdate(scored);
        // Ranks are computed after the score is written, so zhang's 9.00 is ranked.
        examService.updateClassExamRankByClassExamId(mockInClass.getId());

        StudentClassExamDataReq req = new StudentClassExamDataReq();
        req.setBizId(data.bizId);
        req.setStudentId(data.li);
        req.setClassCode(data.c1Code);
        // li has no score, so even with the ranks computed his row shows neither score nor rank.
        assertThat(teachStudentService.getClassExamData(req)).extracting(StudentClassExamDataResp::getExamName,
                StudentClassExamDataResp::getScore, StudentClassExamDataResp::getRank).containsExactly(tuple("模考二", null, null));
        req.setStudentId(data.zhang);
        // zhang, the only scored student, ranks 1.
        assertThat(teachStudentService.getClassExamData(req)).extracting(StudentClassExamDataResp::getScore,
                StudentClassExamDataResp::getRank).containsExactly(tuple("9.00", 1));
    }

    /**
     * Takes a boxed Long so the null-id case can be built.
     */
    private StudentGlobalReportReq req(Long studentId) {
        StudentGlobalReportReq req = new StudentGlobalReportReq();
        req.setBizId(data.bizId);
        req.setStudentId(studentId);
        return req;
    }

    private Exam exam(String name) {
        Exam exam = new Exam();
        exam.setBizId(data.bizId);
        // The num comes from the clock, so each exam of a test has a different one.
        exam.setNum("e" + System.nanoTime());
        exam.setExamName(name);
        examMapper.insert(exam);
        return exam;
    }

    private ClassExam classExam(Exam exam, int type) {
        ClassExam classExam = new ClassExam();
        // The class exam num comes from the clock; every class exam here belongs to c1.
        classExam.setNum("ce" + System.nanoTime());
        classExam.setBizId(data.bizId);
        classExam.setClassId(data.c1);
        classExam.setExamId(exam.getId());
        classExam.setType(type);
        classExam.setIsDeleted(0);
        classExamMapper.insert(classExam);
        return classExam;
    }

    private AnswerEsModel examAnswer(Exam exam, ClassExam classExam, int seq, int right) {
        // Uses the fixture's answer for a fresh num and question id, with B for wrong answers so
        // they differ from the right answer A. The exam ids and seq are then overridden, so two
        // answers can share a seq.
        AnswerEsModel model = data.answer(data.zhang, data.c1, data.k1a, right == 1 ? "A" : "B", right);
        model.setExamId(exam.getId());
        model.setClassExamId(classExam.getId());
        model.setQuestionSeq(seq);
        return model;
    }
}
