/*
 * Covers the paper service on one shared business. Saving builds the paper, its question relations
 * and a cached answer key, which list, detail, structure and answer views then read back. Edits
 * are refused once a class uses the paper or once answers or results exist, and deletes disable
 * the row and log the action. Statistics come from the answer index and from results, and ranks,
 * export and external-id lookups are checked as well. Helpers insert class exams, results and
 * answer-index documents directly, so each case sets up only the state it needs.
 */
package cn.mirevo.teach.exampaper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.req.AnswerItemDto;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.answer.service.AnswerService;
import cn.mirevo.teach.assistant.answer.service.ExamResultService;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamAddReq;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamService;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.OpLog;
import cn.mirevo.teach.assistant.dao.entity.StuClassExamRank;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.OpLogMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuClassExamRankMapper;
import cn.mirevo.teach.assistant.exampaper.dto.ExamAnswerDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailPart;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamRefreshData;
import cn.mirevo.teach.assistant.exampaper.dto.ExamResultDto;
import cn.mirevo.teach.assistant.exampaper.req.ExamDelReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamDetailReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamFkIdReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamListReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamPublicExplanationStatusReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamSaveReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamShelfStatusReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamDetailRsp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamListRsp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamStructureResp;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.common.dto.NumReq;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExamServiceTest extends ExamPaperTestSupport {

    @Autowired
    private ExamService examService;
    @Autowired
    private ExamMapper examMapper;
    @Autowired
    private ClassExamMapper classExamMapper;
    @Autowired
    private ExamResultMapper examResultMapper;
    @Autowired
    private StuClassExamRankMapper stuClassExamRankMapper;
    @Autowired
    private OpLogMapper opLogMapper;
    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private AnswerService answerService;
    @Autowired
    private ExamResultService examResultService;
    @Autowired
    private ClassExamService classExamService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private Biz biz;

    @BeforeAll
    void business() {
        biz = newBiz();
    }

    @BeforeEach
    void teacher() {
        login(biz, biz.userId);
    }

    /** two parts: two single questions, then the material question with its two items */
    private ExamSaveReq fullPaper(String name) {
        // With score 2.5 on four items the total is 10; the singles get seqs 1 and 2, and the
        // material items get 3 and 4.
        return paper(null, name, biz.usageNum, "2.5",
                new Object[] {"一、单选", "第一节", Arrays.asList(biz.easy1), Arrays.asList(biz.hard1)},
                new Object[] {"二、材料", "材料一", biz.materialItems});
    }

    /**
     * The row is read back by business and name; if the save fails, it throws before the read
     * happens.
     */
    private Exam saved(ExamSaveReq req) {
        examService.saveOrUpdateExam(req);
        return examMapper.selectOne(new LambdaQueryWrapper<Exam>().eq(Exam::getBizId, biz.bizId)
                .eq(Exam::getExamName, req.getExamName()));
    }

    @Test
    void savesAPaperAndShowsItInListDetailStructureAndAnswers() {
        String name = unique("paper");
        Exam exam = saved(fullPaper(name));
        // The question count counts items, not views: two singles plus two material items make 4.
        assertThat(exam.getQuestionsCount()).isEqualTo(4);
        assertThat(exam.getTotalScore()).isEqualByComparingTo("10");
        assertThat(exam.getIsWantiku()).isTrue();
        assertThat(examService.detail(exam.getNum()).getId()).isEqualTo(exam.getId());
        // An unknown number is dropped from the result rather than failing the query.
        assertThat(examService.queryByNums(Arrays.asList(exam.getNum(), "no-such-exam")))
                .extracting(Exam::getId).containsExactly(exam.getId());

        ExamListReq listReq = new ExamListReq();
        listReq.setUsageNum(biz.usageNum);
        listReq.setExamName(name);
        // list fills the empty PageDto with the total count, which is read back below.
        listReq.setPageDto(new PageDto());
        List<ExamListRsp> list = examService.list(listReq);
        assertThat(list).hasSize(1);
        assertThat(listReq.getPageDto().getCount()).isEqualTo(1);
        ExamListRsp row = list.get(0);
        assertThat(row.getExamNum()).isEqualTo(exam.getNum());
        assertThat(row.getUsage()).isEqualTo(biz.usageName);
        assertThat(row.getCreatorName()).isEqualTo(biz.teacherName);
        assertThat(row.getExamTypeDesc()).isEqualTo("人工组卷");
        assertThat(row.getEditable()).isEqualTo(1);
        // With no results yet, the average right rate shows as "--".
        assertThat(row.getAverageExamRightRate()).isEqualTo("--");

        ExamDetailReq detailReq = new ExamDetailReq();
        detailReq.setExamNum(exam.getNum());
        ExamDetailRsp detail = examService.examDetail(detailReq);
        assertThat(detail.getUsageNum()).isEqualTo(biz.usageNum);
        assertThat(detail.getContent()).extracting(ExamDetailPart::getPartName).containsExactly("一、单选", "二、材料");
        List<QuestionView> singles = detail.getContent().get(0).getSections().get(0).getQuestionList();
        assertThat(singles).extracting(QuestionView::getNum).containsExactly(biz.easy1, biz.hard1);
        List<QuestionView> materials = detail.getContent().get(1).getSections().get(0).getQuestionList();
        assertThat(materials).extracting(QuestionView::getNum).containsExactly(biz.material);
        // Material items keep the seqs 3 and 4 they got across the whole paper.
        assertThat(materials.get(0).getQuestions()).extracting(item -> ((ExamQuestionDto) item).getSeq())
                .containsExactly(3, 4);
        // The score saved from "2.5" is reported with two decimals.
        assertThat(((ExamQuestionDto) materials.get(0).getQuestions().get(0)).getScore()).isEqualTo("2.50");

        NumReq numReq = new NumReq();
        numReq.setNum(exam.getNum());
        ExamStructureResp structure = examService.getStructure(numReq);
        assertThat(structure.getParts()).hasSize(2);
        List<ExamStructureResp.Question> materialQuestions = structure.getParts().get(1).getSections().get(0).getQuestions();
        assertThat(materialQuestions).extracting(ExamStructureResp.Question::getNum)
                .containsExactlyElementsOf(biz.materialItems);
        // Three options come from the item's option JSON.
        assertThat(materialQuestions.get(0).getOptionSize()).isEqualTo(3);

        // The answer key lists items in seq order with their answers; an unknown paper gives null,
        // not an empty key.
        ExamResultDto answers = examService.getExamCacheByNum(exam.getNum());
        assertThat(answers.getAnswers()).extracting(ExamAnswerDto::getQuestionNum)
                .containsExactly(biz.easy1, biz.hard1, biz.materialItems.get(0), biz.materialItems.get(1));
        assertThat(answers.getAnswers()).extracting(ExamAnswerDto::getAnswer).containsExactly("A", "A", "C", "D");
        assertThat(examService.getExamCacheByNum("no-such-exam")).isNull();
    }

    @Test
    void rejectsRepeatedOrUnorderedQuestionsAndUnusableUsages() {
        // The same question number in two groups is rejected.
        ExamSaveReq repeated = paper(null, unique("bad"), biz.usageNum, "1",
                new Object[] {"一", "一", Arrays.asList(biz.easy1), Arrays.asList(biz.easy1)});
        assertThatThrownBy(() -> examService.saveOrUpdateExam(repeated))
                .isInstanceOf(BusinessException.class).hasMessageContaining("题目重复");

        ExamSaveReq gap = paper(null, unique("bad"), biz.usageNum, "1",
                new Object[] {"一", "一", Arrays.asList(biz.easy1), Arrays.asList(biz.easy2)});
        // Moving the second item from seq 2 to 3 leaves a gap, and the message names the missing
        // seq 2.
        gap.getContent().get(0).getSections().get(0).getQuestionList().get(1).getQuestions().get(0).setSeq(3);
        assertThatThrownBy(() -> examService.saveOrUpdateExam(gap))
                .isInstanceOf(BusinessException.class).hasMessageContaining("不连续:2");

        // A disabled usage fails with IllegalArgumentException, while an unknown usage or paper
        // number fails with BusinessException.
        ExamSaveReq disabled = paper(null, unique("bad"), biz.disabledUsageNum, "1",
                new Object[] {"一", "一", Arrays.asList(biz.easy1)});
        assertThatThrownBy(() -> examService.saveOrUpdateExam(disabled))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("禁用");

        ExamSaveReq unknownUsage = paper(null, unique("bad"), "no-such-usage", "1",
                new Object[] {"一", "一", Arrays.asList(biz.easy1)});
        assertThatThrownBy(() -> saved(unknownUsage)).isInstanceOf(BusinessException.class).hasMessageContaining("用途不存在");
        ExamSaveReq unknownExam = paper("no-such-exam", unique("bad"), biz.usageNum, "1",
                new Object[] {"一", "一", Arrays.asList(biz.easy1)});
        assertThatThrownBy(() -> saved(unknownExam)).isInstanceOf(BusinessException.class).hasMessageContaining("试卷不存在");

        // A paper with no parts has empty content and is rejected on content.
        ExamSaveReq noContent = paper(null, unique("bad"), biz.usageNum, "1");
        assertThatThrownBy(() -> examService.saveOrUpdateExam(noContent))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("content");
    }

    @Test
    void updateRebuildsThePaperUntilAClassUsesIt() {
        Exam exam = saved(fullPaper(unique("paper")));
        assertThat(examService.getExamCacheByNum(exam.getNum()).getAnswers()).hasSize(4);

        // Passing the existing number makes the save rewrite the same row: a new name, a count of
        // 2, and the original creator kept.
        ExamSaveReq update = paper(exam.getNum(), exam.getExamName() + "-2", biz.usageNum, "5",
                new Object[] {"一、单选", "第一节", Arrays.asList(biz.easy2), Arrays.asList(biz.hard1)});
        examService.saveOrUpdateExam(update);
        Exam updated = examMapper.selectById(exam.getId());
        assertThat(updated.getExamName()).endsWith("-2");
        assertThat(updated.getQuestionsCount()).isEqualTo(2);
        assertThat(updated.getCreateBy()).isEqualTo(biz.userId);
        // the cached answers were dropped with the old paper
        assertThat(examService.getExamCacheByNum(exam.getNum()).getAnswers())
                .extracting(ExamAnswerDto::getQuestionNum).containsExactly(biz.easy2, biz.hard1);
        NumReq numReq = new NumReq();
        numReq.setNum(exam.getNum());
        // The rebuilt structure has one part, so the old material part is gone.
        assertThat(examService.getStructure(numReq).getParts()).hasSize(1);

        // Changing the generate type of an existing paper is refused.
        update.setGenerateType(1);
        update.setSmartCfg("{}");
        assertThatThrownBy(() -> examService.saveOrUpdateExam(update))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("组卷类型不能修改");

        // Back to type 0, the update is refused anyway once a class exam links the paper.
        update.setGenerateType(0);
        classExam(exam, 1);
        assertThatThrownBy(() -> examService.saveOrUpdateExam(update))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("已被班级关联");
    }

    @Test
    void aPaperWithAnswersOrAResultCannotBeEdited() {
        // A paper counts as started in either of two ways: answers submitted through the answer
        // service for user 501, or a result row with status 2 for user 502.
        Exam answered = saved(fullPaper(unique("paper")));
        AnswerReq req = new AnswerReq();
        req.setExamNum(answered.getNum());
        req.setAnswerList(examService.getExamCacheByNum(answered.getNum()).getAnswers().stream().map(answer -> {
            AnswerItemDto item = new AnswerItemDto();
            item.setNum(answer.getQuestionNum());
            item.setSeq(answer.getSeq());
            item.setAnswer("A");
            return item;
        }).collect(Collectors.toList()));
        answerService.wrapAnswerTransaction(req, 501L, biz.bizId, null);

        Exam withResult = saved(fullPaper(unique("paper")));
        ExamResult result = new ExamResult();
        result.setNum(unique("er"));
        result.setBizId(biz.bizId);
        result.setExamId(withResult.getId());
        result.setUserId(502L);
        result.setExamStatus(2);
        examResultService.insertOrUpdate(result);

        // Each refused edit leaves the stored count at 4, so the check runs before anything is
        // rewritten.
        for (Exam exam : Arrays.asList(answered, withResult)) {
            ExamSaveReq cut = paper(exam.getNum(), exam.getExamName(), biz.usageNum, "1",
                    new Object[] {"一", "一", Arrays.asList(biz.easy1)});
            assertThatThrownBy(() -> examService.saveOrUpdateExam(cut))
                    .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("已开始做题，不能修改试卷");
            assertThat(examMapper.selectById(exam.getId()).getQuestionsCount()).isEqualTo(4);
        }
    }

    @Test
    void deleteIsLoggedAndOthersCannotDeleteAnsweredPapers() {
        Exam exam = saved(fullPaper(unique("paper")));
        ClassExam classExam = classExam(exam, 1);
        // A class exam plus a result for student 901 gives this paper answer data.
        result(classExam, 901L, "80", "0.8");

        // Another user in the same business is refused because answers exist; the creator may
        // still delete it.
        login(biz, biz.userId + 100000);
        ExamDelReq req = new ExamDelReq();
        req.setExamNum(exam.getNum());
        assertThatThrownBy(() -> examService.delExam(req))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("已有答题数据");

        login(biz, biz.userId);
        examService.delExam(req);
        // Deleting sets enabled to 0 instead of removing the row, writes one op log entry
        // mentioning the number, hides the paper from list, and makes a second delete fail as
        // unknown.
        assertThat(examMapper.selectById(exam.getId()).getEnabled()).isZero();
        assertThat(opLogMapper.selectCount(new LambdaQueryWrapper<OpLog>().eq(OpLog::getBizId, biz.bizId)
                .like(OpLog::getContent, exam.getNum()))).isEqualTo(1);
        ExamListReq listReq = new ExamListReq();
        listReq.setNum(exam.getNum());
        assertThat(examService.list(listReq)).isEmpty();
        assertThatThrownBy(() -> examService.delExam(req))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("examNum不存在");
    }

    @Test
    void shelfAndPublicExplanationStatusAreKept() {
        Exam exam = saved(fullPaper(unique("paper")));
        ExamShelfStatusReq shelf = new ExamShelfStatusReq();
        shelf.setExamNum(exam.getNum());
        // Both statuses are set to 1; the list filtered on shelf status 1 finds the paper and the
        // list filtered on 0 does not.
        shelf.setStatus(1);
        examService.updateExamShelfStatus(shelf);
        ExamPublicExplanationStatusReq explanation = new ExamPublicExplanationStatusReq();
        explanation.setExamNum(exam.getNum());
        explanation.setStatus(1);
        examService.updatePublicExplanationStatus(explanation);

        ExamListReq listReq = new ExamListReq();
        listReq.setExamName(exam.getExamName());
        listReq.setShelfStatus(1);
        assertThat(examService.list(listReq)).extracting(ExamListRsp::getPublicExplanationStatus).containsExactly(1);
        listReq.setShelfStatus(0);
        assertThat(examService.list(listReq)).isEmpty();
        NumReq numReq = new NumReq();
        numReq.setNum(exam.getNum());
        assertThat(examService.getStructure(numReq).getPublicExplanationStatus()).isEqualTo(1);

        // An unknown number fails with BusinessException, and a null status fails with
        // IllegalArgumentException.
        shelf.setExamNum("no-such-exam");
        assertThatThrownBy(() -> examService.updateExamShelfStatus(shelf)).isInstanceOf(BusinessException.class);
        explanation.setStatus(null);
        assertThatThrownBy(() -> examService.updatePublicExplanationStatus(explanation))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void statisticsComeFromTheAnswerIndexAndResults() {
        Exam answered = saved(fullPaper(unique("paper")));
        Exam untouched = saved(fullPaper(unique("paper")));
        // User 801 answers seqs 1 and 2 and user 802 answers seq 1, so refreshData stores an exam
        // count of 3 documents and a student count of 2 distinct users, while the untouched paper
        // keeps haveAnswer 0.
        answerEsService.batchInsert(biz.bizId, Arrays.asList(answer(answered, 801L, 1), answer(answered, 801L, 2),
                answer(answered, 802L, 1)));
        ExamRefreshData data = new ExamRefreshData();
        data.setBizId(biz.bizId);
        examService.refreshData(data);
        Exam counted = examMapper.selectById(answered.getId());
        assertThat(counted.getHaveAnswer()).isEqualTo(1);
        assertThat(counted.getExamCount()).isEqualTo(3);
        assertThat(counted.getStudentExamCount()).isEqualTo(2);
        assertThat(examMapper.selectById(untouched.getId()).getHaveAnswer()).isZero();

        // After the counts are zeroed, refreshExamCountData alone restores 3 from the index.
        counted.setExamCount(0);
        counted.setStudentExamCount(0);
        examMapper.updateById(counted);
        examService.refreshExamCountData();
        assertThat(examMapper.selectById(answered.getId()).getExamCount()).isEqualTo(3);

        // Rates 0.9 and 0.6 average to 0.75, shown as "75.00%"; the two results also make the
        // paper no longer editable.
        ClassExam classExam = classExam(answered, 1);
        result(classExam, 801L, "90", "0.9");
        result(classExam, 802L, "60", "0.6");
        ExamListReq listReq = new ExamListReq();
        listReq.setNum(answered.getNum());
        ExamListRsp row = examService.list(listReq).get(0);
        assertThat(row.getAverageExamRightRate()).isEqualTo("75.00%");
        assertThat(row.getAnswerStuCount()).isEqualTo(2);
        assertThat(row.getEditable()).isZero();
    }

    @Test
    void listAveragesOnlyTheAnsweredResultsOfAClass() {
        Exam exam = saved(fullPaper(unique("paper")));
        String code = unique("class");
        // Raw SQL creates a class and three students, because the class exam is added by class
        // code.
        jdbcTemplate.update("INSERT INTO trade_class (biz_id, num) VALUES (?, ?)", biz.bizId, code);
        for (long student = 601; student <= 603; student++) {
            jdbcTemplate.update("INSERT INTO trade_class_student SELECT id, ? FROM trade_class WHERE num = ?", student, code);
        }
        ClassExamAddReq add = new ClassExamAddReq();
        add.setClassCode(code);
        add.setType(2);
        add.setExamNum(exam.getNum());
        // The class exam gets result rows for the students that hold no answers yet, so the
        // average still shows "--".
        classExamService.add(add);
        ExamListReq listReq = new ExamListReq();
        listReq.setNum(exam.getNum());
        assertThat(examService.list(listReq).get(0).getAverageExamRightRate()).isEqualTo("--");

        // two of the three students answer
        List<ExamResult> results = examResultMapper.queryResultByExamId(biz.bizId, exam.getId());
        // Only the first two results become status 2, with rates 0.4 and 0.8, giving (0.4 + 0.8) /
        // 2 = 0.6, shown as "60.00%"; the third student counts in neither the average nor the
        // answer count.
        for (int i = 0; i < 2; i++) {
            results.get(i).setExamStatus(2);
            results.get(i).setExamScore(new BigDecimal(40 + 40 * i));
            results.get(i).setExamRightRate(new BigDecimal(i == 0 ? "0.4" : "0.8"));
            examResultService.insertOrUpdate(results.get(i));
        }
        ExamListRsp row = examService.list(listReq).get(0);
        assertThat(row.getAverageExamRightRate()).isEqualTo("60.00%");
        assertThat(row.getAnswerStuCount()).isEqualTo(2);
    }

    @Test
    void examInfoAndMiniProgramLinkByExternalId() throws Exception {
        Exam exam = saved(fullPaper(unique("paper")));
        String fkId = unique("fk");
        // The external id is written straight to the row, so the lookup by business and external
        // id finds the paper.
        exam.setFkId(fkId);
        examMapper.updateById(exam);
        ExamFkIdReq req = new ExamFkIdReq();
        req.setBizId(biz.bizId);
        req.setFkId(fkId);
        assertThat(examService.queryExamInfo(req).getExamNum()).isEqualTo(exam.getNum());

        MockHttpServletResponse response = new MockHttpServletResponse();
        // The link is returned as a redirect; the target is read and parsed as JSON, whose path
        // names the answer sheet page and whose query carries the exam number.
        examService.getExamNumLink(req, response);
        assertThat(response.getRedirectedUrl()).isNotBlank();
        JsonNode link = new ObjectMapper().readTree(new URL(response.getRedirectedUrl()));
        assertThat(link.path("path").asText()).isEqualTo("pages/answerSheet/index");
        assertThat(link.path("query").asText()).isEqualTo("examNum=" + exam.getNum());

        // An unknown external id gives an info object with a null number, but the link call
        // throws; a blank id is rejected outright.
        req.setFkId("no-such-fk");
        assertThat(examService.queryExamInfo(req).getExamNum()).isNull();
        assertThatThrownBy(() -> examService.getExamNumLink(req, new MockHttpServletResponse()))
                .isInstanceOf(BusinessException.class);
        req.setFkId(" ");
        assertThatThrownBy(() -> examService.queryExamInfo(req)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void exportSendsThePaperToTheExportServiceAndWritesItsFile() throws Exception {
        Exam exam = saved(fullPaper(unique("paper")));
        ExamDetailReq req = new ExamDetailReq();
        req.setExamNum(exam.getNum());
        // Export type 2 with "word" produces a .doc file; the file name in the header is
        // URL-encoded, so it is decoded before the check.
        req.setExportType(2);
        req.setType("word");
        MockHttpServletResponse response = new MockHttpServletResponse();
        examService.export(req, response);
        assertThat(URLDecoder.decode(response.getHeader("Content-Disposition"), "UTF-8"))
                .contains(exam.getExamName() + "-仅试卷.doc");
        // the exported paper reads as its questions, in order
        String file = response.getContentAsString(StandardCharsets.UTF_8);
        // The file holds question text and options rendered as "A.first" but no explanation, and
        // no "%3C", so the HTML is written out unescaped.
        assertThat(file).contains(exam.getExamName(), "<p>easy one</p>", "<p>A.first</p>", "<p>material text</p>",
                "<p>material item two</p>", "一、单选").doesNotContain("<p>because easy one</p>", "%3C");
        // hard1 sits between easy1 and the material text, following the paper's seq order.
        assertThat(file.indexOf("<p>hard one</p>")).isBetween(file.indexOf("<p>easy one</p>"), file.indexOf("material text"));

        // Export type 3 with "pdf" holds explanations but not the material text; type 4 is
        // rejected.
        req.setExportType(3);
        req.setType("pdf");
        MockHttpServletResponse answers = new MockHttpServletResponse();
        examService.export(req, answers);
        assertThat(URLDecoder.decode(answers.getHeader("Content-Disposition"), "UTF-8")).contains("-仅解析.pdf");
        assertThat(answers.getContentAsString(StandardCharsets.UTF_8)).contains("<p>because easy one</p>")
                .doesNotContain("<p>material text</p>");

        req.setExportType(4);
        assertThatThrownBy(() -> examService.export(req, new MockHttpServletResponse()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void classExamRanksFollowScoresWithTiesSharingARank() {
        Exam exam = saved(fullPaper(unique("paper")));
        // class exams created from now on (create_time keeps whole seconds)
        Date since = new Date(System.currentTimeMillis() - 1000);
        ClassExam classExam = classExam(exam, 1);
        // Scores 90, 80 and 90: the two 90s share rank 1 and 80 gets rank 3, since tied students
        // still use up places.
        result(classExam, 701L, "90", "0.9");
        ExamResult second = result(classExam, 702L, "80", "0.8");
        result(classExam, 703L, "90", "0.9");
        examService.updateClassExamRankByClassExamId(classExam.getId());
        assertThat(ranks(classExam)).containsEntry(701L, 1).containsEntry(702L, 3).containsEntry(703L, 1);

        // After 702 rises to 95, recomputing by time gives 702 rank 1 and both 90s rank 2; a size
        // of 3 shows the old rank rows were replaced, not added to.
        second.setExamScore(new BigDecimal("95.00"));
        examResultMapper.updateById(second);
        examService.updateClassExamRank(since);
        assertThat(ranks(classExam)).containsEntry(701L, 2).containsEntry(702L, 1).containsEntry(703L, 2)
                .hasSize(3);

        // An unknown class exam id fails with BusinessException.
        assertThatThrownBy(() -> examService.updateClassExamRankByClassExamId(-1L))
                .isInstanceOf(BusinessException.class);
    }

    /**
     * Maps student id to rank; toMap throws on a duplicate user id, so this also requires one rank
     * row per student.
     */
    private Map<Long, Integer> ranks(ClassExam classExam) {
        return stuClassExamRankMapper.selectList(new LambdaQueryWrapper<StuClassExamRank>()
                        .eq(StuClassExamRank::getClassExamId, classExam.getId())).stream()
                .collect(Collectors.toMap(StuClassExamRank::getUserId, StuClassExamRank::getRank));
    }

    private ClassExam classExam(Exam exam, int type) {
        ClassExam classExam = new ClassExam();
        classExam.setNum(unique("ce"));
        classExam.setBizId(biz.bizId);
        // The class id is nanoTime modulo 1,000,000, a number below a million that seldom repeats
        // between calls; no class row is created for it.
        classExam.setClassId(System.nanoTime() % 1000000);
        classExam.setExamId(exam.getId());
        classExam.setType(type);
        classExam.setPublicExplanationStatus(0);
        classExam.setIsDeleted(0);
        classExam.setCreateBy(biz.userId);
        classExam.setCreateTime(new Date());
        classExam.setUpdateBy(biz.userId);
        classExam.setUpdateTime(new Date());
        classExamMapper.insert(classExam);
        return classExam;
    }

    /**
     * Inserts a finished result with status 2 and the score scaled to two decimals, so "90" is
     * stored as 90.00.
     */
    private ExamResult result(ClassExam classExam, Long userId, String score, String rate) {
        ExamResult result = new ExamResult();
        result.setNum(unique("er"));
        result.setBizId(biz.bizId);
        result.setClassId(classExam.getClassId());
        result.setExamId(classExam.getExamId());
        result.setClassExamId(classExam.getId());
        result.setUserId(userId);
        result.setExamStatus(2);
        result.setExamScore(new BigDecimal(score).setScale(2));
        result.setExamRightRate(new BigDecimal(rate));
        result.setExamCommitTime(new Date());
        result.setTeacherRemark("");
        result.setIsStar(0);
        result.setStudentRemark("");
        result.setIsDeleted(0);
        result.setCreateTime(new Date());
        result.setUpdateTime(new Date());
        examResultMapper.insert(result);
        return result;
    }

    /**
     * Builds one answer-index document with a right answer and score 1 for a user and seq; class
     * and question ids are 0, so it is tied to the paper only through examId.
     */
    private AnswerEsModel answer(Exam exam, Long userId, int seq) {
        AnswerEsModel model = new AnswerEsModel();
        model.setNum(unique("ans"));
        model.setBizId(biz.bizId);
        model.setClassId(0L);
        model.setClassExamId(0L);
        model.setExamId(exam.getId());
        model.setQuestionId(0L);
        model.setQuestionSeq(seq);
        model.setUserId(userId);
        model.setAnswer("A");
        model.setRightAnswer("A");
        model.setAnswerIsRight(1);
        model.setScore(BigDecimal.ONE);
        model.setAcknowledgeIds(Collections.emptyList());
        model.setIsDeleted(0);
        model.setCreateTime(new Date());
        model.setUpdateTime(new Date());
        return model;
    }
}
