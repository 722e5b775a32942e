/*
 * Checks the lookups from papers to their question rows: item numbers or ids by paper ids or paper
 * numbers, and how many papers use each question. Two papers share easy1, which shows that the
 * number lookups keep repeats and the id lookups do not.
 */
package cn.mirevo.teach.exampaper;

import static org.assertj.core.api.Assertions.assertThat;

import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.exampaper.service.ExamQuestionsRelService;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ExamQuestionsRelServiceTest extends ExamPaperTestSupport {

    @Autowired
    private ExamQuestionsRelService examQuestionsRelService;
    @Autowired
    private ExamService examService;
    @Autowired
    private ExamMapper examMapper;

    /**
     * Saves a paper and reads it back by business and unique name, so exactly one row matches.
     */
    private Exam exam(Biz biz, Object[] part) {
        String name = unique("paper");
        examService.saveOrUpdateExam(paper(null, name, biz.usageNum, "1", part));
        return examMapper.selectOne(new LambdaQueryWrapper<Exam>().eq(Exam::getBizId, biz.bizId)
                .eq(Exam::getExamName, name));
    }

    @Test
    void questionsOfExamsByIdsAndNumsAndHowOftenEachIsUsed() {
        Biz biz = newBiz();
        Exam first = exam(biz, new Object[] {"一", "一", Arrays.asList(biz.easy1), Arrays.asList(biz.hard1)});
        Exam second = exam(biz, new Object[] {"一", "一", Arrays.asList(biz.easy1), biz.materialItems});
        Map<String, Long> ids = questionsMapper.queryIdsByNums(Arrays.asList(biz.easy1, biz.easy2, biz.hard1,
                biz.materialItems.get(0), biz.materialItems.get(1)));

        // Numbers come back paper by paper in item order with repeats kept, so easy1 appears once
        // for each paper.
        assertThat(examQuestionsRelService.queryQuestionNumByExamIds(Arrays.asList(first.getId(), second.getId())))
                .containsExactly(biz.easy1, biz.hard1, biz.easy1, biz.materialItems.get(0), biz.materialItems.get(1));
        // An unknown paper number is skipped rather than failing the lookup.
        assertThat(examQuestionsRelService.queryQuestionNumByExamNums(Arrays.asList(first.getNum(), "no-such-exam")))
                .containsExactly(biz.easy1, biz.hard1);
        // An in-any-order match of exactly four ids means easy1's id appears only once, even
        // though two papers hold it.
        assertThat(examQuestionsRelService.queryQuestionIdByExamIds(Arrays.asList(first.getId(), second.getId())))
                .containsExactlyInAnyOrder(ids.get(biz.easy1), ids.get(biz.hard1), ids.get(biz.materialItems.get(0)),
                        ids.get(biz.materialItems.get(1)));
        assertThat(examQuestionsRelService.queryQuestionIdByExamNums(Arrays.asList(second.getNum())))
                .containsExactlyInAnyOrder(ids.get(biz.easy1), ids.get(biz.materialItems.get(0)),
                        ids.get(biz.materialItems.get(1)));

        // easy1 is in two papers and gives 2, hard1 is in one and gives 1, and easy2 is in none
        // and has no entry; a missing key therefore means no use.
        Map<Long, Integer> counts = examQuestionsRelService.queryCountGroupByQuestionIds(
                Arrays.asList(ids.get(biz.easy1), ids.get(biz.hard1), ids.get(biz.easy2)));
        assertThat(counts).hasSize(2).containsEntry(ids.get(biz.easy1), 2).containsEntry(ids.get(biz.hard1), 1);

        // An empty list, a list of only unknown numbers, and null all give empty results rather
        // than errors.
        assertThat(examQuestionsRelService.queryQuestionNumByExamIds(Collections.emptyList())).isEmpty();
        assertThat(examQuestionsRelService.queryQuestionNumByExamNums(Arrays.asList("no-such-exam"))).isEmpty();
        assertThat(examQuestionsRelService.queryQuestionIdByExamNums(null)).isEmpty();
        assertThat(examQuestionsRelService.queryCountGroupByQuestionIds(Collections.emptyList())).isEmpty();
    }
}
