/*
 * Integration tests of ClassExamStaticService against a fixture built per test. Each test creates
 * a business with a teacher, a class, students, knowledge points and exams, records answers, and
 * runs the update steps. It then checks the summaries, the per-student, per-question and
 * per-knowledge-point lists, the rank helper, and the Excel exports. The helper scored() sets up
 * the shared case for three tests. The helper sheet() runs an export into a mock response and
 * reads its first sheet back as text. Answers must be recorded before the statistics or ranks are
 * updated, and the fixture logs in last, right before the service is called.
 */
package cn.mirevo.teach.classmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.classmanager.dto.ExamOptionDto;
import cn.mirevo.teach.assistant.classmanager.dto.RankUpdateReq;
import cn.mirevo.teach.assistant.classmanager.dto.UserRankDto;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamAddReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassKnowledgeReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassUserAnswerReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassUserScoreReq;
import cn.mirevo.teach.assistant.classmanager.resp.ClassAnswerResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassKnowledgeResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassQuestionResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassUserAnswerResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassUserScoreResp;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamService;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamStaticService;
import cn.mirevo.teach.assistant.classmanager.service.UserRankService;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserKnowledgeStaticMapper;
import cn.mirevo.teach.assistant.enums.ClassExamType;
import cn.mirevo.teach.assistant.enums.NumAndNameDto;
import cn.mirevo.teach.common.resp.ClassKnowledgeDto;

import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Extends TeachTestBase, so the beans below come from the Spring context that base sets up.
 */
class ClassExamStaticServiceTest extends TeachTestBase {

    /**
     * The context is used to build fixtures and to fetch mappers and services that are not
     * injected here.
     */
    @Autowired
    private ApplicationContext context;
    @Autowired
    private ClassExamStaticService staticService;
    @Autowired
    private ClassExamService classExamService;

    /** a mock exam (right answers A B C) in the class and in a second class of the business */
    private static final class Scored {
        /**
         * Holds the students, the business id, the teacher, the class code and the knowledge
         * points the assertions read.
         */
        ClassExamFixture f;
        Exam exam;
        ClassExam classExam;
    }

    /**
     * Students 1 and 2 of the class answer A B C and A B D, student 3 does not answer, student 4 of
     * the second class answers A B C.
     */
    private Scored scored() {
        // Three students go into the first class, and the fourth student is added later to a
        // second class of the same business.
        Scored s = new Scored();
        s.f = ClassExamFixture.create(context, 3);
        // The answer letters given here are the right answers of the exam's three questions.
        s.exam = s.f.addExam("mock", "A", "B", "C");
        s.classExam = s.f.addToClass(ClassExamType.MOCK_EXAM.getValue(), s.exam).get(0);
        // The fixture's uid keeps the second class code apart from other classes in the shared
        // database.
        String secondClass = "C" + ClassExamFixture.uid();
        Long secondClassId = s.f.insertClass(secondClass, s.f.teacher.getId());
        // Student 4 is appended to studentIds, so it is reached below as index 3.
        s.f.addStudent("student 4", secondClassId);
        // The same exam is added to the second class, so student 4's answers count toward the
        // total rank across classes.
        ClassExamAddReq add = new ClassExamAddReq();
        add.setClassCode(secondClass);
        add.setType(ClassExamType.MOCK_EXAM.getValue());
        add.setExamNum(s.exam.getNum());
        classExamService.add(add);
        // Student 2 misses only the third question, and student 3 records no answer, which gives
        // the null score and rank rows.
        s.f.answer(s.exam, s.f.studentIds.get(0), "A", "B", "C");
        s.f.answer(s.exam, s.f.studentIds.get(1), "A", "B", "D");
        s.f.answer(s.exam, s.f.studentIds.get(3), "A", "B", "C");
        // The statistics are updated only after all answers exist, so they include them.
        classExamService.updateStatic(s.f.bizId, Collections.singletonList(s.classExam.getId()));
        // Logs in last, after every step that writes data, so the service calls below run as the
        // logged-in user.
        s.f.login();
        return s;
    }

    @Test
    void summarisesAndListsTheStudentScores() throws Exception {
        Scored s = scored();
        ClassExamReq examReq = new ClassExamReq();
        examReq.setNum(s.classExam.getNum());
        // Two of the three students answered. The asserted scores imply ten points per right
        // answer: 30 for student 1 and 20 for student 2, averaging 25.
        ClassAnswerResp total = staticService.totalStatic(examReq);
        assertThat(total.getTotalCount()).isEqualTo(2);
        assertThat(total.getMaxScore()).isEqualTo("30.0");
        assertThat(total.getMinScore()).isEqualTo("20.0");
        assertThat(total.getAverageScore()).isEqualTo("25.0");
        // There are 5 right answers out of 6, which is 83.33...%. The expected 83.34% shows the
        // rate is rounded upward.
        assertThat(total.getRightRate()).isEqualTo("83.34%");
        assertThat(total.getMaxAnswerRightCount()).isEqualTo("3");
        assertThat(total.getMinAnswerRightCount()).isEqualTo("2");
        // The mean right count is 2.5, and the asserted "2" shows the fraction is dropped.
        assertThat(total.getAverageAnswerRightCount()).isEqualTo("2");

        ClassUserScoreReq req = new ClassUserScoreReq();
        req.setNum(s.classExam.getNum());
        List<ClassUserScoreResp> scores = staticService.userScoreList(req);
        assertThat(scores).extracting(ClassUserScoreResp::getUserName).containsExactly("student 1", "student 2", "student 3");
        // the class rank among the class, the total rank among every class with the exam
        assertThat(scores).extracting(ClassUserScoreResp::getRank).containsExactly(1, 2, null);
        // Student 4 in the second class also scored 30 and ties student 1 at total rank 1, so
        // student 2 is third overall but second in the class.
        assertThat(scores).extracting(ClassUserScoreResp::getTotalRank).containsExactly(1, 3, null);
        // Scores in the list carry two decimals, unlike the one-decimal summary values above.
        assertThat(scores).extracting(ClassUserScoreResp::getScore).containsExactly("30.00", "20.00", null);
        assertThat(scores).extracting(ClassUserScoreResp::getExamStatusDesc).containsExactly("已提交", "已提交", "未扫码");
        assertThat(scores.get(1).getWrongSeqs()).containsExactly(3);
        assertThat(scores.get(1).getErrorCount()).isEqualTo(1);
        // A student with no wrong answers gets null, not an empty list.
        assertThat(scores.get(0).getWrongSeqs()).isNull();

        // Status 2 keeps only the two students who submitted, so the non-answering student 3 drops
        // out.
        req.setExamStatuses(Collections.singletonList(2));
        assertThat(staticService.userScoreList(req)).extracting(ClassUserScoreResp::getUserName)
                .containsExactly("student 1", "student 2");
        req.setExamStatuses(null);
        req.setQuery("student 2");
        assertThat(staticService.userScoreList(req)).extracting(ClassUserScoreResp::getUserName).containsExactly("student 2");

        req.setQuery(null);
        // This export reuses the request after the filters were cleared, so it covers all three
        // students.
        List<List<String>> rows = sheet(response -> staticService.userScoreExport(req, new MockHttpServletRequest(), response));
        assertThat(rows.get(0)).startsWith("学员名称", "班级排名", "答卷总排名", "分数", "正确率", "错题数", "错题号", "试卷状态");
        assertThat(rows.get(2)).startsWith("student 2", "2", "3", "20.00", "66.67%", "1", "3", "已提交");
        // The export has a header row plus one row per student of the class.
        assertThat(rows).hasSize(4);

        // An unknown class exam number makes totalStatic throw the business exception.
        examReq.setNum("no-such-class-exam");
        assertThatThrownBy(() -> staticService.totalStatic(examReq)).isInstanceOf(BusinessException.class)
                .hasMessage("当前考试不存在");
        // A blank number fails the argument check with IllegalArgumentException before any lookup.
        req.setNum(" ");
        assertThatThrownBy(() -> staticService.userScoreList(req)).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("num不能为空");
    }

    @Test
    void findsTheScoresOfStudentsByPartOfTheirNameOrMobile() {
        Scored s = scored();
        ClassUserScoreReq req = new ClassUserScoreReq();
        req.setNum(s.classExam.getNum());
        req.setQuery("student");
        // The query matches part of the name. Student 4 shares the prefix but is in another class,
        // so it is not listed.
        assertThat(staticService.userScoreList(req)).extracting(ClassUserScoreResp::getUserName)
                .containsExactly("student 1", "student 2", "student 3");
        // "139" matches all three students of the class, which fits the test's claim that the
        // query also searches mobiles.
        req.setQuery("139");
        assertThat(staticService.userScoreList(req)).hasSize(3);
    }

    @Test
    void countsAnswersByQuestionAndKnowledgePoint() throws Exception {
        Scored s = scored();
        ClassExamReq req = new ClassExamReq();
        req.setNum(s.classExam.getNum());
        List<ClassQuestionResp> questions = staticService.questionList(req);
        assertThat(questions).extracting(ClassQuestionResp::getSeq).containsExactly(1, 2, 3);
        assertThat(questions).extracting(ClassQuestionResp::getRightAnswer).containsExactly("A", "B", "C");
        // the paper's questions are in a section of its part, listed under the part's name
        assertThat(questions).extracting(ClassQuestionResp::getPartName).containsOnly("part 1");
        // Each question was answered by the two students who answered. Only student 2's D on
        // question 3 is wrong, which gives 50%.
        assertThat(questions).extracting(ClassQuestionResp::getAnswerCount).containsExactly(2, 2, 2);
        assertThat(questions).extracting(ClassQuestionResp::getWrongCount).containsExactly(0, 0, 1);
        assertThat(questions).extracting(ClassQuestionResp::getRightRate).containsExactly("100.00%", "100.00%", "50.00%");
        assertThat(questions.get(0).getKnowledgeList()).extracting(NumAndNameDto::getName).containsExactly("knowledge 1");
        assertThat(questions.get(1).getKnowledgeList()).extracting(NumAndNameDto::getName).containsExactly("knowledge 2");
        Map<String, String> thirdOptions = questions.get(2).getOptionDtoList().stream()
                .collect(Collectors.toMap(ExamOptionDto::getOption, ExamOptionDto::getRate));
        // On question 3, one pick each of C and D out of two answers gives 50% apiece, and the
        // unpicked A gives 0.00%.
        assertThat(thirdOptions).containsEntry("A", "0.00%").containsEntry("C", "50.00%").containsEntry("D", "50.00%");

        req.setOrderBy("rightRate");
        req.setOrderStr("ascend");
        // Sorted ascending by right rate, question 3 (50%) comes first. The two 100% questions
        // stay in seq order.
        assertThat(staticService.questionList(req)).extracting(ClassQuestionResp::getSeq).containsExactly(3, 1, 2);
        req.setOrderBy(null);
        req.setPageDto(new PageDto());
        req.getPageDto().setPageSize(2);
        // With page size 2 and no ordering, the first page holds questions 1 and 2, and the page
        // DTO is filled with the total count of 3.
        assertThat(staticService.questionList(req)).extracting(ClassQuestionResp::getSeq).containsExactly(1, 2);
        assertThat(req.getPageDto().getCount()).isEqualTo(3);

        // The export still writes all three questions even though the request carries a page size
        // of 2, as rows.get(3) shows.
        List<List<String>> rows = sheet(response -> staticService.questionListExport(req, new MockHttpServletRequest(), response));
        assertThat(rows.get(0)).containsExactly("题号", "题干", "部分", "知识点", "选A比例", "选B比例", "选C比例", "选D比例",
                "正确答案", "答题人数", "答错人数", "无效答案", "正确率");
        assertThat(rows.get(3)).containsExactly("3", "question 3 of mock", "part 1", "knowledge 1", "0.00%", "0.00%", "50.00%",
                "50.00%", "C", "2", "1", "0", "50.00%");

        KnowledgePoint second = s.f.knowledgePoints.get(1);
        ClassKnowledgeReq knowledgeReq = new ClassKnowledgeReq();
        knowledgeReq.setNum(s.classExam.getNum());
        List<ClassKnowledgeResp> knowledge = staticService.knowledgeList(knowledgeReq);
        assertThat(knowledge).extracting(ClassKnowledgeResp::getName).containsExactly("knowledge 1", "knowledge 2");
        // Knowledge 1 covers questions 1 and 3, and knowledge 2 covers question 2, matching the
        // knowledge cells of the question export.
        assertThat(knowledge).extracting(ClassKnowledgeResp::getQuestionCount).containsExactly(2, 1);
        // The single wrong answer, student 2 on question 3, falls under knowledge 1.
        assertThat(knowledge).extracting(ClassKnowledgeResp::getWrongCount).containsExactly(1, 0);

        List<List<String>> knowledgeRows = sheet(response -> staticService.knowledgeListExport(knowledgeReq,
                new MockHttpServletRequest(), response));
        // The knowledge export has a header row plus one row per knowledge point.
        assertThat(knowledgeRows).hasSize(3);
        assertThat(knowledgeRows.get(1)).startsWith("knowledge 1", "2", "1");

        // Filtering by knowledge numbers keeps only the matching points, and an unknown number
        // leaves the list empty.
        knowledgeReq.setKnowledgeNums(Collections.singletonList(second.getNum()));
        assertThat(staticService.knowledgeList(knowledgeReq)).extracting(ClassKnowledgeResp::getNum)
                .containsExactly(second.getNum());
        knowledgeReq.setKnowledgeNums(Collections.singletonList("no-such-knowledge"));
        assertThat(staticService.knowledgeList(knowledgeReq)).isEmpty();
    }

    @Test
    void sortsAndExportsQuestionsWithoutAnswersOrKnowledgePoints() throws Exception {
        ClassExamFixture f = ClassExamFixture.create(context, 1);
        Exam exam = f.addExam("mock", "A", "B");
        Questions second = f.questionsOf(exam).get(1);
        // An empty acknowledgeIds string gives the second question no knowledge points, so its
        // knowledge cell is blank in the export.
        second.setAcknowledgeIds("");
        context.getBean(QuestionsMapper.class).updateById(second);
        ClassExamReq req = new ClassExamReq();
        req.setNum(f.addToClass(ClassExamType.MOCK_EXAM.getValue(), exam).get(0).getNum());
        req.setOrderBy("rightRate");
        req.setOrderStr("descend");
        // Nobody answered, so both rates are equal, and a descending sort keeps the seq order 1,
        // 2.
        assertThat(staticService.questionList(req)).extracting(ClassQuestionResp::getSeq).containsExactly(1, 2);
        List<List<String>> rows = sheet(response -> staticService.questionListExport(req, new MockHttpServletRequest(), response));
        // An unanswered question still shows 0.00% option rates instead of an empty cell.
        assertThat(rows.get(2)).startsWith("2", "question 2 of mock", "part 1", "", "0.00%");
    }

    @Test
    void listsWhatEachStudentOfTheClassAnswered() throws Exception {
        Scored s = scored();
        ClassExamFixture f = s.f;
        Long first = f.studentIds.get(0);
        Long second = f.studentIds.get(1);
        // the second student also practises outside the class
        Exam practice = f.addExam("practice", "A", "B");
        f.answer(practice, second, "A", "B");
        RankUpdateReq rankReq = new RankUpdateReq();
        rankReq.setBizId(f.bizId);
        rankReq.setUserIds(Sets.newHashSet(f.studentIds));
        // Ranks are rebuilt after the practice answers, so the overall counts include them.
        context.getBean(UserRankService.class).updateUserRank(rankReq);
        // These knowledge rows are written straight to the table, not through updateStatic.
        // Student 2 gets none for knowledge 2, so that rate falls back to 0.00%.
        knowledgeStatic(f, s.classExam, first, 0, 2, 0);
        knowledgeStatic(f, s.classExam, first, 1, 1, 0);
        knowledgeStatic(f, s.classExam, second, 0, 2, 1);
        // Logs in again after the setup writes, as scored() does, before calling the service.
        f.login();

        ClassUserAnswerReq req = new ClassUserAnswerReq();
        req.setClassCode(f.classCode);
        List<ClassUserAnswerResp> answers = sortByName(staticService.userAnswerList(req));
        assertThat(answers).extracting(ClassUserAnswerResp::getUserName).containsExactly("student 1", "student 2", "student 3");
        // Both students finished the three class questions and tie at class rank 1. Student 2's
        // two practice answers raise the overall count to 5, which ranks them first overall.
        assertThat(answers).extracting(ClassUserAnswerResp::getFinishCount).containsExactly(3, 3, null);
        assertThat(answers).extracting(ClassUserAnswerResp::getFinishClassRank).containsExactly(1, 1, null);
        assertThat(answers).extracting(ClassUserAnswerResp::getFinishTotalCount).containsExactly(3, 5, null);
        assertThat(answers).extracting(ClassUserAnswerResp::getFinishTotalRank).containsExactly(2, 1, null);
        assertThat(answers).extracting(ClassUserAnswerResp::getClassTotalRank).containsExactly(2, 1, null);
        // For student 1, 2 finished with 0 wrong on knowledge 1 and 1 finished with 0 wrong on
        // knowledge 2 give 100% each. For student 2, 2 finished with 1 wrong gives 50%.
        assertThat(answers.get(0).getKnowledgeList()).extracting(ClassKnowledgeDto::getRightRate).containsExactly("100.00%", "100.00%");
        assertThat(answers.get(1).getKnowledgeList()).extracting(ClassKnowledgeDto::getRightRate).containsExactly("50.00%", "0.00%");
        // A student without any knowledge rows is still listed, with a finish count of 0 for each
        // point.
        assertThat(answers.get(2).getKnowledgeList()).extracting(ClassKnowledgeDto::getFinishCount).containsExactly(0, 0);

        req.setUserName("student 2");
        assertThat(staticService.userAnswerList(req)).extracting(ClassUserAnswerResp::getUserName).containsExactly("student 2");
        req.setUserName(null);
        // An exam name that matches nothing keeps every student listed but leaves all finish
        // counts null.
        req.setExamName("no such paper");
        assertThat(staticService.userAnswerList(req)).extracting(ClassUserAnswerResp::getFinishCount).containsOnly((Integer) null);
        req.setExamName(null);

        List<List<String>> rows = sheet(response -> staticService.userAnswerExport(req, new MockHttpServletRequest(), response));
        // The export has a two-row header. The knowledge-rate heading spans columns whose point
        // names are in the second row.
        assertThat(rows.get(0)).startsWith("学员", "知识点正确率", "", "整体题量", "班级排名", "整体排名", "班级题量");
        assertThat(rows.get(1)).startsWith("", "knowledge 1", "knowledge 2");
        // Student rows follow the two header rows, in no fixed order.
        assertThat(rows.subList(2, rows.size())).extracting(row -> row.get(0))
                .containsExactlyInAnyOrder("student 1", "student 2", "student 3");

        // An unknown class code makes the list throw the business exception.
        req.setClassCode("no-such-class");
        assertThatThrownBy(() -> staticService.userAnswerList(req)).isInstanceOf(BusinessException.class)
                .hasMessage("查询不到班级信息");
    }

    @Test
    void ranksStudentsOfAClassByFinishedQuestions() {
        // Users 1 and 3 tie at 5 and share rank 1. User 2 comes next at rank 3, since the tie uses
        // up rank 2. The null finish count of user 4 is read as 0, ranking last.
        Map<Long, UserRankDto> ranks = staticService.getUserRankInClass(Arrays.asList(
                question(1L, 5), question(2L, 3), question(3L, 5), question(4L, null)));
        assertThat(ranks.get(1L).getRank()).isEqualTo(1);
        assertThat(ranks.get(2L).getRank()).isEqualTo(3);
        assertThat(ranks.get(3L).getRank()).isEqualTo(1);
        assertThat(ranks.get(4L).getFinishCount()).isZero();
        assertThat(ranks.get(4L).getRank()).isEqualTo(4);
        // An empty input gives an empty map.
        assertThat(staticService.getUserRankInClass(Collections.emptyList())).isEmpty();
    }

    /**
     * Builds the minimal input the rank helper reads: a user id and a finish count, which may be
     * null.
     */
    private static UserQuestionDto question(Long userId, Integer finishCount) {
        UserQuestionDto dto = new UserQuestionDto();
        dto.setUserId(userId);
        dto.setFinishCount(finishCount);
        return dto;
    }

    /**
     * Inserts one per-student knowledge statistic row for the class exam. The point argument is
     * the index into the fixture's knowledge points.
     */
    private void knowledgeStatic(ClassExamFixture f, ClassExam classExam, Long userId, int point, int finish, int wrong) {
        UserKnowledgeStatic row = new UserKnowledgeStatic();
        row.setBizId(f.bizId);
        row.setUserId(userId);
        row.setClassId(classExam.getClassId());
        row.setClassExamId(classExam.getId());
        row.setKnowledgeId(f.knowledgePoints.get(point).getId());
        row.setFinishCount(finish);
        row.setWrongCount(wrong);
        context.getBean(UserKnowledgeStaticMapper.class).insert(row);
    }

    private static List<ClassUserAnswerResp> sortByName(List<ClassUserAnswerResp> list) {
        // Sorts a copy by user name, so the assertions do not depend on the order the service
        // returns.
        List<ClassUserAnswerResp> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> a.getUserName().compareTo(b.getUserName()));
        return sorted;
    }

    /**
     * Runs an export against the response. Its own interface lets the lambdas throw checked
     * exceptions.
     */
    private interface Export {
        void write(MockHttpServletResponse response) throws Exception;
    }

    /** the cells of the first sheet of the exported workbook, as text */
    private static List<List<String>> sheet(Export export) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        export.write(response);
        // DataFormatter returns cells as they display, so numeric cells compare as strings such as
        // "2".
        DataFormatter formatter = new DataFormatter();
        List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is the last row's index, hence the inclusive bound. A missing row adds
            // an empty list, so row indexes stay aligned.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell, so the exclusive bound reads every
                // cell. Missing cells become "".
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }
}
