/*
 * Checks the per-student knowledge statistics: one row per student, class exam and knowledge
 * point, holding finish and wrong counts. The test indexes answers and lets updateStatic count one
 * student's answers in one class exam. It then recounts whole class exams and whole businesses
 * with refreshUserKnowStatic. Rows are read back through the mapper, keyed relative to base.
 * business() must run before answer() or rows(), since both use the bizId and base it sets.
 */
package cn.mirevo.teach.knowledge;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.UserKnowledgeStaticMapper;
import cn.mirevo.teach.assistant.knowledge.dto.RefreshKnowledgeStaticReq;
import cn.mirevo.teach.assistant.knowledge.service.UserKnowledgeStaticService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UserKnowledgeStaticServiceTest extends TeachTestBase {

    @Autowired
    private UserKnowledgeStaticService userKnowledgeStaticService;
    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private UserKnowledgeStaticMapper userKnowledgeStaticMapper;

    private Long bizId;
    /** user, class, exam and knowledge ids of this business start here */
    private long base;

    private void business() {
        bizId = newBusinessInForce("学员统计测试商户");
        base = bizId * 1000;
    }

    /**
     * Every answer shares class base + 1 and exam base + 2. User, class exam, question and each
     * knowledge id are offset by base.
     */
    private AnswerEsModel answer(long user, long classExam, long question, int right, long... knowledge) {
        AnswerEsModel model = new AnswerEsModel();
        model.setNum("a" + System.nanoTime());
        model.setBizId(bizId);
        model.setClassId(base + 1);
        model.setExamId(base + 2);
        model.setClassExamId(base + classExam);
        model.setUserId(base + user);
        model.setQuestionId(base + question);
        model.setAnswerIsRight(right);
        model.setAcknowledgeIds(Arrays.stream(knowledge).map(k -> base + k).boxed().collect(Collectors.toList()));
        return model;
    }

    /** "user-classExam-knowledge" (relative to base) to "finish/wrong" */
    private Map<String, String> rows() {
        List<UserKnowledgeStatic> list = userKnowledgeStaticMapper.selectList(new LambdaQueryWrapper<UserKnowledgeStatic>()
                .eq(UserKnowledgeStatic::getBizId, bizId));
        // Also checks that each stored row carries class base + 1 and a num.
        assertThat(list).allMatch(s -> s.getClassId() == base + 1 && s.getNum() != null);
        return list.stream().collect(Collectors.toMap(
                s -> (s.getUserId() - base) + "-" + (s.getClassExamId() - base) + "-" + (s.getKnowledgeId() - base),
                s -> s.getFinishCount() + "/" + s.getWrongCount()));
    }

    @Test
    void updateStaticAndRefreshStoreEachStudentsCountsPerKnowledge() {
        business();
        // Student 11 in class exam 50 answers 101 right (knowledge 1) and 102 wrong (knowledge 1
        // and 2). Student 12 answers 101 wrong in class exam 50. Student 11 answers 103 right in
        // class exam 60.
        answerEsService.batchInsert(bizId, Arrays.asList(
                answer(11, 50, 101, 1, 1), answer(11, 50, 102, 0, 1, 2), answer(12, 50, 101, 0, 1), answer(11, 60, 103, 1, 1)));
        List<AnswerEsModel> mine = Arrays.asList(answer(11, 50, 101, 1, 1), answer(11, 50, 102, 0, 1, 2));
        // Only student 11 in class exam 50 is counted. Knowledge 1 has 101 right and 102 wrong,
        // giving 2/1; knowledge 2 has 102 wrong, giving 1/1. Student 12 and class exam 60 get no
        // rows.
        userKnowledgeStaticService.updateStatic(bizId, base + 1, base + 2, base + 11, base + 50, mine);
        assertThat(rows()).containsOnly(entry("11-50-1", "2/1"), entry("11-50-2", "1/1"));

        // a later answer updates the student's rows in place
        answerEsService.batchInsert(bizId, Collections.singletonList(answer(11, 50, 104, 1, 2)));
        // The same list is passed again, yet knowledge 2 now reads 2/1 with question 104 counted.
        // The counts come from the index, and the two rows are rewritten, not added.
        userKnowledgeStaticService.updateStatic(bizId, base + 1, base + 2, base + 11, base + 50, mine);
        assertThat(rows()).containsOnly(entry("11-50-1", "2/1"), entry("11-50-2", "2/1"));

        RefreshKnowledgeStaticReq req = new RefreshKnowledgeStaticReq();
        req.setBizIds(Collections.singletonList(bizId));
        req.setClassExamIds(Collections.singletonList(base + 50));
        // Recounting class exam 50 adds student 12's row at 1/1 and leaves class exam 60 out.
        userKnowledgeStaticService.refreshUserKnowStatic(req);
        assertThat(rows()).hasSize(3).containsEntry("12-50-1", "1/1");

        req.setClassExamIds(null);
        // Without class exam ids the whole business is recounted, adding student 11's class exam
        // 60 row with one right answer.
        userKnowledgeStaticService.refreshUserKnowStatic(req);
        assertThat(rows()).hasSize(4).containsEntry("11-60-1", "1/0");

        // A request with no bizIds is refused with an IllegalArgumentException.
        assertThatThrownBy(() -> userKnowledgeStaticService.refreshUserKnowStatic(new RefreshKnowledgeStaticReq()))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("非所有商户时，bizIds必传");
    }

    private static Map.Entry<String, String> entry(String key, String value) {
        return new java.util.AbstractMap.SimpleEntry<>(key, value);
    }
}
