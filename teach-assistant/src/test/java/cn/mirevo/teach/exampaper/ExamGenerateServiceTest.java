/*
 * Exercises automatic paper generation. A request holds one part with one section and one rule: a
 * knowledge point, a source, papers to exclude, and per-difficulty counts with a per-question
 * score for singles and for materials. generateExam returns the drawn questions in the same part
 * and section nesting. The business is built once and holds two easy singles, one hard single and
 * one medium material question with two items. What a rule can draw is therefore limited to those,
 * minus any question used by an excluded paper.
 */
package cn.mirevo.teach.exampaper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.exampaper.dto.AcknowledgeParamDto;
import cn.mirevo.teach.assistant.exampaper.dto.ChooseParamDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailSection;
import cn.mirevo.teach.assistant.exampaper.dto.ExamGeneratePartDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamGenerateSectionDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionDto;
import cn.mirevo.teach.assistant.exampaper.req.ExamGenerateReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamGenerateResp;
import cn.mirevo.teach.assistant.exampaper.service.ExamGenerateService;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExamGenerateServiceTest extends ExamPaperTestSupport {

    @Autowired
    private ExamGenerateService examGenerateService;
    @Autowired
    private ExamService examService;
    @Autowired
    private ExamMapper examMapper;

    private Biz biz;

    @BeforeAll
    void business() {
        biz = newBiz();
    }

    /**
     * Logs in again before each case because the current user is held in LoginUtils and an earlier
     * case may have changed it.
     */
    @BeforeEach
    void teacher() {
        login(biz, biz.userId);
    }

    /**
     * Counts are per difficulty, and perScore is parsed from a string, so "3" keeps the scale the
     * service later reports as "3".
     */
    private static ChooseParamDto choose(int easy, int middle, int hard, String perScore) {
        ChooseParamDto choose = new ChooseParamDto();
        choose.setEasyCount(easy);
        choose.setMiddleCount(middle);
        choose.setHardCount(hard);
        choose.setPerScore(new BigDecimal(perScore));
        return choose;
    }

    /**
     * Builds a one-part, one-section, one-rule request from whatever biz currently holds; either
     * choice may be null, and the exclusion list may be null or empty.
     */
    private ExamGenerateReq request(ChooseParamDto single, ChooseParamDto material, List<String> excludeExamNums) {
        AcknowledgeParamDto acknowledge = new AcknowledgeParamDto();
        acknowledge.setAcknowledgeNum(biz.knowledgeNum);
        acknowledge.setSourceExamNum(biz.sourceNum);
        acknowledge.setExcludeExamNums(excludeExamNums);
        acknowledge.setSingleChoose(single);
        acknowledge.setMaterialChoose(material);
        ExamGenerateSectionDto section = new ExamGenerateSectionDto();
        section.setSectionName("第一节");
        section.setSectionSeq(1);
        section.setAcknowledgeParamList(Arrays.asList(acknowledge));
        ExamGeneratePartDto part = new ExamGeneratePartDto();
        part.setPartName("一、智能");
        part.setPartSeq(1);
        part.setSections(Arrays.asList(section));
        ExamGenerateReq req = new ExamGenerateReq();
        req.setContent(Arrays.asList(part));
        return req;
    }

    /**
     * Returns the question list of the first section of the first part, after checking that the
     * section name came through.
     */
    private static List<QuestionView> views(ExamGenerateResp resp) {
        ExamDetailSection section = resp.getContent().get(0).getSections().get(0);
        assertThat(section.getSectionName()).isEqualTo("第一节");
        return section.getQuestionList();
    }

    @Test
    void picksQuestionsByDifficultyAndCountSkippingExcludedExams() {
        // A saved paper containing easy1 serves as the paper to exclude.
        String name = unique("paper");
        examService.saveOrUpdateExam(paper(null, name, biz.usageNum, "1",
                new Object[] {"一", "一", Arrays.asList(biz.easy1)}));
        Exam used = examMapper.selectOne(new LambdaQueryWrapper<Exam>().eq(Exam::getBizId, biz.bizId)
                .eq(Exam::getExamName, name));

        // two easy asked, but the only easy one left after the exclusion is easy2
        ExamGenerateResp resp = examGenerateService.generateExam(request(choose(2, 0, 1, "2"), choose(0, 1, 0, "3"),
                Arrays.asList(used.getNum())));
        assertThat(resp.getContent().get(0).getPartName()).isEqualTo("一、智能");
        List<QuestionView> views = views(resp);
        // The result has three views: easy2, hard1 and the material question; the material adds
        // two items, so item seqs run from 1 to 4.
        assertThat(views).extracting(QuestionView::getNum)
                .containsExactlyInAnyOrder(biz.easy2, biz.hard1, biz.material);
        List<ExamQuestionDto> items = views.stream().flatMap(view -> view.getQuestions().stream())
                .map(item -> (ExamQuestionDto) item).collect(Collectors.toList());
        assertThat(items).extracting(ExamQuestionDto::getSeq).containsExactlyInAnyOrder(1, 2, 3, 4);
        QuestionView material = views.stream().filter(view -> view.getNum().equals(biz.material)).findFirst().get();
        assertThat(material.getQuestions()).extracting(QuestionItem::getNum)
                .containsExactlyElementsOf(biz.materialItems);
        // The material rule's per-question score of 3 is applied to every item of the material
        // question.
        assertThat(material.getQuestions()).extracting(item -> ((ExamQuestionDto) item).getScore())
                .containsOnly("3");

        // without exclusions every easy question can be drawn, and none twice
        List<String> easy = views(examGenerateService.generateExam(request(choose(5, 0, 0, "1"), null,
                Collections.emptyList()))).stream().map(QuestionView::getNum).collect(Collectors.toList());
        // Asking for five easy questions returns only the two that exist, so the count is capped
        // by what is available rather than rejected.
        assertThat(easy).containsExactlyInAnyOrder(biz.easy1, biz.easy2);
    }

    @Test
    void listsEachDrawnQuestionInTheOrderItIsNumbered() {
        // three businesses of their own, whose questions are drawn in orders of their own
        Biz own = biz;
        // newBiz also logs in as each new teacher, so the request draws from that business; the
        // five seqs are two easy, one hard and two material items, and they must come back in seq
        // order.
        for (int i = 0; i < 3; i++) {
            biz = newBiz();
            List<Integer> seqs = views(examGenerateService.generateExam(request(choose(2, 0, 1, "1"),
                    choose(0, 1, 0, "1"), null))).stream().flatMap(view -> view.getQuestions().stream())
                    .map(item -> ((ExamQuestionDto) item).getSeq()).collect(Collectors.toList());
            assertThat(seqs).containsExactly(1, 2, 3, 4, 5);
        }
        // Restores the shared business; the next @BeforeEach logs back into it.
        biz = own;
    }

    @Test
    void excludedPapersKeepTheirMaterialQuestionsOut() {
        // The excluded paper holds only the material's items, yet the whole material question
        // stays out, so only one easy single is returned.
        String name = unique("paper");
        examService.saveOrUpdateExam(paper(null, name, biz.usageNum, "1", new Object[] {"一", "一", biz.materialItems}));
        Exam used = examMapper.selectOne(new LambdaQueryWrapper<Exam>().eq(Exam::getBizId, biz.bizId)
                .eq(Exam::getExamName, name));
        ExamGenerateResp resp = examGenerateService.generateExam(request(choose(1, 0, 0, "1"), choose(0, 1, 0, "3"),
                Arrays.asList(used.getNum())));
        assertThat(views(resp)).extracting(QuestionView::getNum).hasSize(1).isSubsetOf(biz.easy1, biz.easy2);
    }

    @Test
    void rejectsRulesWithoutSourceOrChoices() {
        ExamGenerateReq noSource = request(choose(1, 0, 0, "1"), null, null);
        // A source number of a single space counts as missing, so blank values are rejected the
        // same as null.
        noSource.getContent().get(0).getSections().get(0).getAcknowledgeParamList().get(0).setSourceExamNum(" ");
        assertThatThrownBy(() -> examGenerateService.generateExam(noSource))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("sourceExamNum");
        // A rule with both choices null is rejected, and so is a request with no content at all.
        assertThatThrownBy(() -> examGenerateService.generateExam(request(null, null, null)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("can not be null at same time");
        assertThatThrownBy(() -> examGenerateService.generateExam(new ExamGenerateReq()))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
