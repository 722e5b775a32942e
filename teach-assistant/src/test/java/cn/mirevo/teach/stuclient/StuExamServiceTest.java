/*
 * Integration tests for the student-side exam service. answered() builds a StudentFixture, submits
 * both students' answers through AnswerService and inserts one exam result per student, keeping
 * them in fields that each test reads after calling it first. Tests then log a student in and
 * check the exam list, the result and question detail, the student's remark, per-knowledge
 * statistics drawn partly from a Redis cache, the usage trees, and the refusal of another
 * student's result.
 */
package cn.mirevo.teach.stuclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.req.AnswerItemDto;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.service.AnswerService;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeItemDto;
import cn.mirevo.teach.assistant.stuclient.dto.StuExamAnswer;
import cn.mirevo.teach.assistant.stuclient.req.CollectAddReq;
import cn.mirevo.teach.assistant.stuclient.req.ExamAnalysisReq;
import cn.mirevo.teach.assistant.stuclient.req.QuestionDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.QuestionExplanationModReq;
import cn.mirevo.teach.assistant.stuclient.req.StuExamDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.StuExamListReq;
import cn.mirevo.teach.assistant.stuclient.req.StuExamUsageTreeReq;
import cn.mirevo.teach.assistant.stuclient.rsp.ExamKnowledgeListResp;
import cn.mirevo.teach.assistant.stuclient.rsp.QuestionDetailRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.StuExamDetailRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.StuExamListRsp;
import cn.mirevo.teach.assistant.stuclient.service.ErrorBookAndCollectService;
import cn.mirevo.teach.assistant.stuclient.service.StuExamService;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

class StuExamServiceTest extends TeachTestBase {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private StuExamService stuExamService;
    @Autowired
    private AnswerService answerService;
    @Autowired
    private ErrorBookAndCollectService errorBookAndCollectService;
    @Autowired
    private ExamResultMapper examResultMapper;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Set by answered() and null until a test calls it.
     */
    private StudentFixture f;
    private ExamResult r1;
    private ExamResult r2;

    @AfterEach
    void logout() {
        StudentLoginUtils.setCurrentStudent(null);
    }

    /** Student 1 answers A, C, C (Q2 wrong, 40 of 60); student 2 answers all right (60). */
    private void answered() {
        f = new StudentFixture(ctx);
        answer(f.student1, "A", "C", "C");
        answer(f.student2, "A", "B", "C");
        // Scores of 40 and 60 are stored on the results as given. The accuracy string is stored
        // too and comes back unchanged in the list.
        r1 = f.result("R" + f.next(), f.student1, f.classExam, f.exam.getId(), 2, "40", "0.6667");
        r2 = f.result("R" + f.next(), f.student2, f.classExam, f.exam.getId(), 2, "60", "1");
    }

    private void answer(long student, String... answers) {
        AnswerReq req = new AnswerReq();
        req.setExamNum(f.exam.getNum());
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
     * Status stays 2 in every list request and only type varies. A fresh PageDto receives the
     * total.
     */
    private StuExamListReq listReq(Integer type) {
        StuExamListReq req = new StuExamListReq();
        req.setType(type);
        req.setStatus(2);
        req.setPageDto(new PageDto());
        return req;
    }

    @Test
    void examListShowsScoresTotalsAndRanks() {
        answered();
        f.login(f.student1);
        StuExamListReq req = listReq(1);
        List<StuExamListRsp> list = stuExamService.queryStuExamList(req);
        assertThat(list).hasSize(1);
        StuExamListRsp item = list.get(0);
        assertThat(item.getExamResultNum()).isEqualTo(r1.getNum());
        assertThat(item.getExamNum()).isEqualTo(f.exam.getNum());
        assertThat(item.getExamName()).isEqualTo(f.exam.getExamName());
        // The score is formatted with two decimals, while accuracy is the stored string. Two
        // students took the exam, and 40 against 60 ranks student 1 second.
        assertThat(item.getScore()).isEqualTo("40.00");
        assertThat(item.getAccuracy()).isEqualTo("0.6667");
        assertThat(item.getTotalUser()).isEqualTo(2);
        assertThat(item.getRank()).isEqualTo(2);
        assertThat(item.getClassExamNum()).isEqualTo(f.classExam.getNum());
        assertThat(item.getPublicExplanationStatus()).isEqualTo(1);
        assertThat(req.getPageDto().getCount()).isEqualTo(1);

        f.login(f.student2);
        // Student 2's 60 ranks first.
        assertThat(stuExamService.queryStuExamList(listReq(1)).get(0).getRank()).isEqualTo(1);

        // filters: another type, another usage, a name that matches nothing
        assertThat(stuExamService.queryStuExamList(listReq(2))).isNull();
        StuExamListReq byUsage = listReq(1);
        byUsage.setUsageNums(Lists.newArrayList(f.rootUsage.getNum()));
        // A filter that matches nothing returns null, not an empty list. The root usage does not
        // match an exam filed under its child usage.
        assertThat(stuExamService.queryStuExamList(byUsage)).isNull();
        byUsage.setUsageNums(Lists.newArrayList(f.usage.getNum()));
        assertThat(stuExamService.queryStuExamList(byUsage)).hasSize(1);
        StuExamListReq byName = listReq(1);
        byName.setQuery("none" + f.tag);
        assertThat(stuExamService.queryStuExamList(byName)).isNull();
        // A missing type is refused.
        assertThatThrownBy(() -> stuExamService.queryStuExamList(listReq(null))).hasMessageContaining("type");
    }

    @Test
    void examDetailAndQuestionDetail() {
        answered();
        f.login(f.student1);
        StuExamDetailReq req = new StuExamDetailReq();
        req.setExamResultNum(r1.getNum());
        StuExamDetailRsp detail = stuExamService.queryStuExamDetail(req);
        assertThat(detail.getQuestionTotal()).isEqualTo(3);
        assertThat(detail.getQuestionRight()).isEqualTo(2);
        assertThat(detail.getScore()).isEqualTo("40.00");
        // The second question was answered C against B, so 2 of 3 are right, for 40 of the 60
        // points.
        assertThat(detail.getAnswerList()).extracting(StuExamAnswer::getSeq, StuExamAnswer::getStuAnswer,
                StuExamAnswer::getRightAnswer, StuExamAnswer::getIsRight, StuExamAnswer::getQuestionNum)
                .containsExactlyInAnyOrder(tuple(1, "A", "A", 1, f.questions.get(0).getNum()),
                        tuple(2, "C", "B", 0, f.questions.get(1).getNum()),
                        tuple(3, "C", "C", 1, f.questions.get(2).getNum()));

        CollectAddReq collect = new CollectAddReq();
        collect.setQuestionNum(f.questions.get(1).getNum());
        // The second question is collected and given an explanation so that the question detail
        // below can show both.
        errorBookAndCollectService.addCollect(collect);
        QuestionExplanationModReq explain = new QuestionExplanationModReq();
        explain.setQuestionNum(f.questions.get(1).getNum());
        explain.setStuExplanation("看错了选项");
        explain.setPicUrls("http://127.0.0.1/a.png");
        errorBookAndCollectService.modQuestionExplanation(explain);

        QuestionDetailReq qReq = new QuestionDetailReq();
        qReq.setExamResultNum(r1.getNum());
        List<QuestionDetailRsp> questions = stuExamService.queryExamQuestionDetail(qReq);
        // Only the wrongly answered second question has an error count of 1, and it is also the
        // collected one. The others show 0 and 0.
        assertThat(questions).extracting(QuestionDetailRsp::getQuestionNum, QuestionDetailRsp::getSeq,
                QuestionDetailRsp::getUserAnswer, QuestionDetailRsp::getErrorCount, QuestionDetailRsp::getIsCollect)
                .containsExactly(tuple(f.questions.get(0).getNum(), 1, "A", 0, 0),
                        tuple(f.questions.get(1).getNum(), 2, "C", 1, 1),
                        tuple(f.questions.get(2).getNum(), 3, "C", 0, 0));
        QuestionDetailRsp second = questions.get(1);
        assertThat(second.getStuExplanation()).isEqualTo("看错了选项");
        assertThat(second.getPicUrls()).isEqualTo("http://127.0.0.1/a.png");
        assertThat(second.getQuestionViewDetail().getAnswer()).isEqualTo("B");
        // The view detail carries the right answer and the question's knowledge numbers, which is
        // K2 only for the second question.
        assertThat(second.getQuestionViewDetail().getAcknowledgeNums()).containsExactly(f.k2.getNum());

        QuestionDetailReq byExam = new QuestionDetailReq();
        byExam.setExamNum(f.exam.getNum());
        // Looking up by exam num instead of result num gives the same three questions.
        assertThat(stuExamService.queryExamQuestionDetail(byExam)).hasSize(3);

        // the mistakes checked: no number at all, an unknown result
        assertThatThrownBy(() -> stuExamService.queryExamQuestionDetail(new QuestionDetailReq()))
                .hasMessageContaining("num不能为空");
        req.setExamResultNum("none" + f.tag);
        // An unknown result num gives null here, while another student's existing result is
        // refused with an error in the last test.
        assertThat(stuExamService.queryStuExamDetail(req)).isNull();
    }

    @Test
    void analysisKnowledgeStatisticsAndUsageTrees() {
        answered();
        f.login(f.student1);
        ExamAnalysisReq analysis = new ExamAnalysisReq();
        analysis.setExamResultNum(r1.getNum());
        analysis.setExplain("第二题粗心");
        // The remark is written to the result row's studentRemark.
        stuExamService.examAnalysis(analysis);
        assertThat(examResultMapper.selectById(r1.getId()).getStudentRemark()).isEqualTo("第二题粗心");
        // 300 copies of one character, over the 256 limit named in the message.
        analysis.setExplain(new String(new char[300]).replace('\0', '长'));
        assertThatThrownBy(() -> stuExamService.examAnalysis(analysis)).hasMessageContaining("256");

        Map<String, KnowledgeItemDto> cache = Maps.newHashMap();
        // Cache entries are keyed by knowledge id as a string and hold finish and wrong counts: 10
        // and 2 for K1, 4 and 3 for K2. They go into the hash named by prefix, business id and
        // "knowledgeCache".
        cache.put(f.k1.getId().toString(), item(f.k1.getName(), 10, 2));
        cache.put(f.k2.getId().toString(), item(f.k2.getName(), 4, 3));
        redisTemplate.opsForHash().putAll(redisKeyPrefix + f.bizId + "knowledgeCache", cache);
        StuExamDetailReq req = new StuExamDetailReq();
        req.setExamResultNum(r1.getNum());
        List<ExamKnowledgeListResp> knowledge = stuExamService.examKnowledgeStaticListByExamResultNum(req);
        // difficultyRate is wrong over finish from the cache: 2/10 = 0.20 and 3/4 = 0.75. The
        // score figures fit question scores of 10, 20 and 30. K1 (first and third) totals 40, all
        // right, 1.00; K2 (second and third) totals 50 with only the third's 30 right, 0.60.
        assertThat(knowledge).extracting(ExamKnowledgeListResp::getName, ExamKnowledgeListResp::getTotalScore,
                ExamKnowledgeListResp::getRightScore, ExamKnowledgeListResp::getQuestionCount,
                ExamKnowledgeListResp::getCorrectCount, ExamKnowledgeListResp::getWrongCount,
                ExamKnowledgeListResp::getExamRightRate, ExamKnowledgeListResp::getDifficultyRate)
                .containsExactlyInAnyOrder(
                        tuple(f.k1.getName(), new BigDecimal("40.00"), new BigDecimal("40.00"), 2, 2, 0,
                                new BigDecimal("1.00"), new BigDecimal("0.20")),
                        tuple(f.k2.getName(), new BigDecimal("50.00"), new BigDecimal("30.00"), 2, 1, 1,
                                new BigDecimal("0.60"), new BigDecimal("0.75")));
        req.setExamResultNum("none" + f.tag);
        // Unlike queryStuExamDetail, an unknown result here raises an error mentioning 批改.
        assertThatThrownBy(() -> stuExamService.examKnowledgeStaticListByExamResultNum(req))
                .hasMessageContaining("批改");

        List<ExamUsageListRsp> all = stuExamService.examUsageTreeList();
        // Without filters, the tree holds the root usage with the fixture's usage as its only
        // child.
        assertThat(all).extracting(ExamUsageListRsp::getNum).containsExactly(f.rootUsage.getNum());
        assertThat(all.get(0).getChildren()).extracting(ExamUsageListRsp::getNum).containsExactly(f.usage.getNum());

        StuExamUsageTreeReq treeReq = new StuExamUsageTreeReq();
        treeReq.setType(1);
        treeReq.setStatus(2);
        List<ExamUsageListRsp> tree = stuExamService.examUsageTree(treeReq);
        // The one type 1 exam is counted at its usage and at the root above it. Type 2 has no
        // exams and gives an empty list, not null.
        assertThat(tree).extracting(ExamUsageListRsp::getNum, ExamUsageListRsp::getExamCount)
                .containsExactly(tuple(f.rootUsage.getNum(), 1));
        assertThat(tree.get(0).getChildren()).extracting(ExamUsageListRsp::getNum, ExamUsageListRsp::getExamCount)
                .containsExactly(tuple(f.usage.getNum(), 1));
        treeReq.setType(2);
        assertThat(stuExamService.examUsageTree(treeReq)).isEmpty();
    }

    @Test
    void anotherStudentsResultIsRefused() {
        answered();
        f.login(f.student1);
        StuExamDetailReq req = new StuExamDetailReq();
        req.setExamResultNum(r2.getNum());
        // Student 1 asks for student 2's result and is refused both reading it and adding a
        // remark.
        assertThatThrownBy(() -> stuExamService.queryStuExamDetail(req)).hasMessageContaining("无权");
        ExamAnalysisReq analysis = new ExamAnalysisReq();
        analysis.setExamResultNum(r2.getNum());
        analysis.setExplain("改别人的");
        assertThatThrownBy(() -> stuExamService.examAnalysis(analysis)).hasMessageContaining("无权");
        // The remark is still an empty string, so the refused call wrote nothing.
        assertThat(examResultMapper.selectById(r2.getId()).getStudentRemark()).isEmpty();
    }

    /**
     * Builds a cache entry with name, finish and wrong counts, in the form
     * examKnowledgeStaticListByExamResultNum reads from Redis.
     */
    private static KnowledgeItemDto item(String name, int finish, int wrong) {
        KnowledgeItemDto dto = new KnowledgeItemDto();
        dto.setName(name);
        dto.setFinishCount(finish);
        dto.setWrongCount(wrong);
        return dto;
    }
}
