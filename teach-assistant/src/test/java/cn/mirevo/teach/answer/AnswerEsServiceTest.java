package cn.mirevo.teach.answer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsParams;
import cn.mirevo.teach.assistant.answer.dto.ExamStaticDto;
import cn.mirevo.teach.assistant.answer.dto.KnowledgeStaticDto;
import cn.mirevo.teach.assistant.answer.dto.QuestionStaticDto;
import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.classmanager.dto.ExamOptionDto;
import cn.mirevo.teach.assistant.classmanager.dto.UserRankDto;
import cn.mirevo.teach.assistant.classmanager.req.UserRankReq;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.questions.resp.QuestionFinishWrongCountResp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The answer index of one fresh business: in class C (class exam CE of exam E1) user U1 answers Q1
 * right (A) and Q2 wrong (C), U2 answers Q1 wrong (B) and Q2 right (D); outside any class U3
 * answers Q1 right in E1 and wrong ("X") in E2. Q1 is on knowledge K1, Q2 on K1 and K2.
 */
class AnswerEsServiceTest extends TeachTestBase {
    private static final AtomicLong SEQ = new AtomicLong();
    private static final long C = 11, CE = 21, E1 = 31, E2 = 32, Q1 = 41, Q2 = 42, K1 = 51, K2 = 52, U1 = 61,
            U2 = 62, U3 = 63;

    @Autowired
    private AnswerEsService answerEsService;

    private long bizId;

    private long index() {
        bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000_000L);
        answerEsService.batchInsert(bizId, Lists.newArrayList(
                doc(U1, C, CE, E1, Q1, 1, "A", "A", K1),
                doc(U1, C, CE, E1, Q2, 2, "C", "D", K1, K2),
                doc(U2, C, CE, E1, Q1, 1, "B", "A", K1),
                doc(U2, C, CE, E1, Q2, 2, "D", "D", K1, K2),
                doc(U3, 0, 0, E1, Q1, 1, "A", "A", K1),
                doc(U3, 0, 0, E2, Q1, 1, "X", "A", K1)));
        return bizId;
    }

    private AnswerEsModel doc(long user, long classId, long classExamId, long examId, long questionId, int seq,
            String answer, String right, Long... knowledge) {
        AnswerEsModel m = new AnswerEsModel();
        m.setNum("A" + bizId + "x" + SEQ.incrementAndGet());
        m.setBizId(bizId);
        m.setUserId(user);
        m.setClassId(classId);
        m.setClassExamId(classExamId);
        m.setExamId(examId);
        m.setQuestionId(questionId);
        m.setQuestionSeq(seq);
        m.setAnswer(answer);
        m.setRightAnswer(right);
        m.setAnswerIsRight(answer.equals(right) ? 1 : 0);
        m.setScore(answer.equals(right) ? BigDecimal.TEN : BigDecimal.ZERO);
        m.setAcknowledgeIds(Lists.newArrayList(knowledge));
        m.setIsDeleted(0);
        m.setCreateTime(new Date());
        m.setUpdateTime(new Date(System.currentTimeMillis() + SEQ.get()));
        return m;
    }

    private AnswerEsParams classExamParams() {
        AnswerEsParams p = new AnswerEsParams();
        p.setBizId(bizId);
        p.setClassId(C);
        p.setExamId(E1);
        p.setClassExamId(CE);
        return p;
    }

    @Test
    void writesAreStoredAndUpdatedInPlace() {
        index();
        UserKnowledgeReq req = new UserKnowledgeReq();
        req.setBizId(bizId);
        req.setUserIds(Lists.newArrayList(U2));
        List<AnswerEsModel> u2 = answerEsService.queryModelByParam(req);
        assertThat(u2).extracting(AnswerEsModel::getQuestionId).containsExactly(Q2, Q1);

        AnswerEsModel q1 = u2.get(1);
        q1.setAnswer("A");
        q1.setAnswerIsRight(1);
        q1.setRightAnswer(null);
        answerEsService.batchUpdate(bizId, Lists.newArrayList(q1));
        req.setQIds(Lists.newArrayList(Q1));
        List<AnswerEsModel> updated = answerEsService.queryModelByParam(req);
        assertThat(updated).hasSize(1);
        assertThat(updated.get(0).getNum()).isEqualTo(q1.getNum());
        assertThat(updated.get(0).getAnswer()).isEqualTo("A");
        assertThat(updated.get(0).getAnswerIsRight()).isEqualTo(1);
        assertThat(updated.get(0).getRightAnswer()).isEqualTo("A");

        // an empty list writes nothing; a missing business is refused
        answerEsService.batchInsert(bizId, Collections.emptyList());
        assertThat(answerEsService.queryByExamId(bizId, Lists.newArrayList(E1)).get(0).getAnswerTimes()).isEqualTo(5);
        assertThatThrownBy(() -> answerEsService.batchInsert(null, Lists.newArrayList(q1)))
                .isInstanceOf(NullPointerException.class).hasMessageContaining("bizId");
        // a business without any answers has no index: empty results, no error
        req.setBizId(bizId + 1);
        assertThat(answerEsService.queryModelByParam(req)).isEmpty();
    }

    @Test
    void classExamStatistics() {
        index();
        List<QuestionStaticDto> questions = answerEsService.queryByQuestions(classExamParams());
        assertThat(questions).extracting(QuestionStaticDto::getQuestionId, QuestionStaticDto::getAnswerCount,
                QuestionStaticDto::getWrongCount, QuestionStaticDto::getValidAnswerCount, QuestionStaticDto::getRightRate)
                .containsExactlyInAnyOrder(tuple(Q1, 2, 1, 2, "50.00%"), tuple(Q2, 2, 1, 2, "50.00%"));
        AnswerEsParams onlyQ2 = classExamParams();
        onlyQ2.setQuestionIds(Sets.newHashSet(Q2));
        assertThat(answerEsService.queryByQuestions(onlyQ2)).extracting(QuestionStaticDto::getQuestionId)
                .containsExactly(Q2);
        assertThat(answerEsService.queryByQuestions(null)).isEmpty();

        List<QuestionStaticDto> options = answerEsService.queryOptionByParams(classExamParams());
        QuestionStaticDto q1 = options.stream().filter(o -> o.getQuestionId() == Q1).findFirst().get();
        assertThat(q1.getValidAnswerCount()).isEqualTo(2);
        assertThat(q1.getOptionDtoList()).extracting(ExamOptionDto::getOption, ExamOptionDto::getCount)
                .containsExactly(tuple("A", 1), tuple("B", 1), tuple("C", 0), tuple("D", 0));

        AnswerEsParams k2 = classExamParams();
        k2.setKnowledgeIds(Sets.newHashSet(K2));
        assertThat(answerEsService.queryKnowledgeStaticByParams(k2))
                .extracting(KnowledgeStaticDto::getKnowledgeId, KnowledgeStaticDto::getFinishUserCount,
                        KnowledgeStaticDto::getWrongUserCount)
                .containsExactlyInAnyOrder(tuple(K1, 2, 1), tuple(K2, 2, 1));

        AnswerEsParams byClassExam = new AnswerEsParams();
        byClassExam.setBizId(bizId);
        byClassExam.setClassExamIds(Sets.newHashSet(CE));
        assertThat(answerEsService.queryListByParam(byClassExam))
                .extracting(KnowledgeStaticDto::getClassExamId, KnowledgeStaticDto::getQuestionId,
                        KnowledgeStaticDto::getKnowledgeId, KnowledgeStaticDto::getFinishCount,
                        KnowledgeStaticDto::getWrongCount)
                .containsExactlyInAnyOrder(tuple(CE, Q1, K1, 2, 1), tuple(CE, Q2, K1, 2, 1), tuple(CE, Q2, K2, 2, 1));

        byClassExam.setClassId(C);
        assertThat(answerEsService.queryQuestionsByParam(byClassExam))
                .extracting(UserQuestionDto::getUserId, UserQuestionDto::getFinishCount)
                .containsExactlyInAnyOrder(tuple(U1, 2), tuple(U2, 2));
        // class exam 0 (outside any class) is dropped, so every class exam of the business counts
        AnswerEsParams zero = new AnswerEsParams();
        zero.setBizId(bizId);
        zero.setClassExamIds(Sets.newHashSet(0L));
        assertThat(answerEsService.queryQuestionsByParam(zero)).extracting(UserQuestionDto::getUserId)
                .containsExactlyInAnyOrder(U1, U2, U3);
        assertThatThrownBy(() -> answerEsService.queryListByParam(new AnswerEsParams()))
                .hasMessageContaining("bizId");
    }

    @Test
    void totalsByExamUserQuestionAndClass() {
        index();
        assertThat(answerEsService.queryByExamId(bizId, Lists.newArrayList(E1, E2)))
                .extracting(ExamStaticDto::getExamId, ExamStaticDto::getAnswerTimes, ExamStaticDto::getAnswerUsers)
                .containsExactlyInAnyOrder(tuple(E1, 5, 3), tuple(E2, 1, 1));

        UserKnowledgeReq req = new UserKnowledgeReq();
        req.setBizId(bizId);
        req.setClassIds(Lists.newArrayList(C));
        assertThat(answerEsService.queryByParam(req))
                .extracting(UserKnowledgeStatic::getUserId, UserKnowledgeStatic::getKnowledgeId,
                        UserKnowledgeStatic::getFinishCount, UserKnowledgeStatic::getWrongCount)
                .containsExactlyInAnyOrder(tuple(U1, K1, 2, 1), tuple(U1, K2, 1, 1), tuple(U2, K1, 2, 1),
                        tuple(U2, K2, 1, 0));

        UserRankReq rank = new UserRankReq();
        rank.setBizId(bizId);
        rank.setUserIds(Lists.newArrayList(U1, U3));
        assertThat(answerEsService.queryUserRankByParam(rank))
                .extracting(UserRankDto::getUserId, UserRankDto::getFinishCount)
                .containsExactlyInAnyOrder(tuple(U1, 2), tuple(U3, 1));

        Map<Long, Integer> exist = answerEsService.existAnswer(bizId, Lists.newArrayList(Q1));
        assertThat(exist).containsEntry(Q1, 4).hasSize(1);
        assertThat(answerEsService.existAnswer(bizId, Lists.newArrayList(99L))).isEmpty();

        assertThat(answerEsService.queryQuestionFinishAndWrongCount(bizId, Lists.newArrayList(Q1, Q2)))
                .extracting(QuestionFinishWrongCountResp::getQuestionId, QuestionFinishWrongCountResp::getFinishCount,
                        QuestionFinishWrongCountResp::getWrongCount, QuestionFinishWrongCountResp::getDifficulty)
                .containsExactlyInAnyOrder(tuple(Q1, 4, 2, new BigDecimal("0.5000")),
                        tuple(Q2, 2, 1, new BigDecimal("0.5000")));
        assertThat(answerEsService.queryQuestionFinishAndWrongCount(bizId, null)).isEmpty();

        assertThat(answerEsService.queryAnswerFinishedByUserIdsAndExamIdAndClassId(bizId, Sets.newHashSet(U3), E1, 0L))
                .extracting(AnswerEsModel::getAnswer).containsExactly("A");
        assertThat(answerEsService.queryAnswerFinishedByUserIdsAndExamIdAndClassId(bizId, Sets.newHashSet(U1, U2),
                E1, C)).hasSize(4);
        assertThat(answerEsService.queryAnswerFinishedByUserIdsAndExamIdAndClassId(bizId, null, E1, C)).isEmpty();
        assertThat(answerEsService.queryAnswerFinishedByUserIdAndExamIds(bizId, U3, Lists.newArrayList(E1, E2)))
                .extracting(AnswerEsModel::getExamId).containsExactlyInAnyOrder(E1, E2);

        assertThat(answerEsService.queryStudentClassFinishQuestion(Sets.newHashSet(C, 0L), bizId))
                .extracting(UserQuestionDto::getUserId, UserQuestionDto::getClassId, UserQuestionDto::getFinishCount)
                .containsExactlyInAnyOrder(tuple(U1, C, 2), tuple(U2, C, 2), tuple(U3, 0L, 2));
    }

    @Test
    void knowledgeIdsNarrowTheAnswersAndEveryQuestionIsFound() {
        index();
        assertThat(answerEsService.existAnswer(bizId, Lists.newArrayList(Q1, Q2))).containsEntry(Q1, 4).containsEntry(Q2, 2);
        UserKnowledgeReq req = new UserKnowledgeReq();
        req.setBizId(bizId);
        req.setKnowledgeIds(Lists.newArrayList(K2));
        assertThat(answerEsService.queryModelByParam(req)).extracting(AnswerEsModel::getQuestionId).containsExactly(Q2, Q2);
        req.setClassIds(Lists.newArrayList(C));
        assertThat(answerEsService.queryByParam(req)).extracting(UserKnowledgeStatic::getUserId,
                UserKnowledgeStatic::getKnowledgeId, UserKnowledgeStatic::getFinishCount)
                .containsExactlyInAnyOrder(tuple(U1, K1, 1), tuple(U1, K2, 1), tuple(U2, K1, 1), tuple(U2, K2, 1));
    }
}
