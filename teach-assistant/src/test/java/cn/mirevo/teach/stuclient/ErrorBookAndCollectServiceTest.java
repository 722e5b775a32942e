/*
 * Integration tests for the student error-book and collection service. Each test builds a
 * StudentFixture, puts its three questions into student 1's error book with addErrorBook and logs
 * student 1 in. The tests then call the service as that student and, where the service offers no
 * read-back, check rows through the mappers. The expected figures show how the questions are
 * tagged: the first and third fall under K1, the second and third under K2, and both children sit
 * under one root.
 */
package cn.mirevo.teach.stuclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.Collect;
import cn.mirevo.teach.assistant.dao.entity.ErrorBook;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.StuQuestionExplain;
import cn.mirevo.teach.assistant.dao.mapper.CollectMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuQuestionExplainMapper;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.stuclient.dto.AnswerQuestionItem;
import cn.mirevo.teach.assistant.stuclient.req.CollectAddReq;
import cn.mirevo.teach.assistant.stuclient.req.CollectDelReq;
import cn.mirevo.teach.assistant.stuclient.req.ErrorBookDelReq;
import cn.mirevo.teach.assistant.stuclient.req.ErrorBookReanswerReq;
import cn.mirevo.teach.assistant.stuclient.req.ErrorQuestionListReq;
import cn.mirevo.teach.assistant.stuclient.req.QuestionDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.QuestionExplanationModReq;
import cn.mirevo.teach.assistant.stuclient.rsp.AnswerErrorRecordRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.ErrorBookReanswerResp;
import cn.mirevo.teach.assistant.stuclient.rsp.KnowledgeListResp;
import cn.mirevo.teach.assistant.stuclient.rsp.KnowledgeResp;
import cn.mirevo.teach.assistant.stuclient.rsp.QuestionDetailRsp;
import cn.mirevo.teach.assistant.stuclient.service.ErrorBookAndCollectService;
import cn.mirevo.teach.common.dto.NumReq;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ErrorBookAndCollectServiceTest extends TeachTestBase {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private ErrorBookAndCollectService service;
    @Autowired
    private CollectMapper collectMapper;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private StuQuestionExplainMapper stuQuestionExplainMapper;

    /**
     * The current student is held by StudentLoginUtils across calls, so it is cleared after each
     * test.
     */
    @AfterEach
    void logout() {
        StudentLoginUtils.setCurrentStudent(null);
    }

    /** All three questions in student 1's error book. */
    private StudentFixture errorBook() {
        // addErrorBook takes ready-made entities carrying business, user and question id. It runs
        // before any login, so it does not rely on the current student.
        StudentFixture f = new StudentFixture(ctx);
        service.addErrorBook(f.questions.stream().map(q -> {
            ErrorBook e = new ErrorBook();
            e.setBizId(f.bizId);
            e.setUserId(f.student1);
            e.setQuestionId(q.getId());
            return e;
        }).collect(Collectors.toList()));
        f.login(f.student1);
        return f;
    }

    private String num(StudentFixture f, int i) {
        return f.questions.get(i).getNum();
    }

    @Test
    void errorBookListTreeAndRemoval() {
        StudentFixture f = errorBook();
        // Counts are of distinct questions per point. The root has 3 while its children hold 2 and
        // 2, because the third question sits under both K1 and K2.
        KnowledgeResp resp = service.queryErrorBookList();
        assertThat(resp.getQuestionCount()).isEqualTo(3);
        assertThat(resp.getKnowledgeList()).extracting(KnowledgeListResp::getKnowledgeNum, KnowledgeListResp::getCount)
                .containsExactly(tuple(f.root.getNum(), 3));
        assertThat(resp.getKnowledgeList().get(0).getChildren())
                .extracting(KnowledgeListResp::getKnowledgeNum, KnowledgeListResp::getCount)
                .containsExactly(tuple(f.k1.getNum(), 2), tuple(f.k2.getNum(), 2));

        // a question whose explanation is empty is left out
        Questions q1 = f.questions.get(0);
        q1.setHtmlExplanation("");
        questionsMapper.updateById(q1);
        assertThat(service.queryErrorBookList().getQuestionCount()).isEqualTo(2);

        ErrorBookDelReq one = new ErrorBookDelReq();
        one.setQuestionNum(num(f, 1));
        service.delErrorBook(one);
        assertThat(service.queryErrorBookList().getQuestionCount()).isEqualTo(1);
        ErrorBookDelReq batch = new ErrorBookDelReq();
        batch.setQuestionNums(Lists.newArrayList(num(f, 0), num(f, 2), "none" + f.tag));
        // The batch form takes questionNums. The made-up number in it is passed over without an
        // error.
        service.delErrorBook(batch);
        KnowledgeResp empty = service.queryErrorBookList();
        // With nothing left, the response carries a null count and a null list, not zero and an
        // empty list.
        assertThat(empty.getQuestionCount()).isNull();
        assertThat(empty.getKnowledgeList()).isNull();

        // A request with neither questionNum nor questionNums set is refused.
        assertThatThrownBy(() -> service.delErrorBook(new ErrorBookDelReq())).isInstanceOf(BusinessException.class)
                .hasMessageContaining("题目编号不能为空");
    }

    @Test
    void collectAndUncollect() {
        StudentFixture f = errorBook();
        CollectAddReq add = new CollectAddReq();
        add.setQuestionNum(num(f, 0));
        // The same request is reused to collect the first and then the third question, which gives
        // K1 both and K2 only the third.
        service.addCollect(add);
        add.setQuestionNum(num(f, 2));
        service.addCollect(add);
        KnowledgeResp list = service.queryCollectList();
        assertThat(list.getQuestionCount()).isEqualTo(2);
        assertThat(list.getKnowledgeList().get(0).getChildren())
                .extracting(KnowledgeListResp::getKnowledgeNum, KnowledgeListResp::getCount)
                .containsExactly(tuple(f.k1.getNum(), 2), tuple(f.k2.getNum(), 1));
        // add still holds the third question, so adding it again is refused.
        assertThatThrownBy(() -> service.addCollect(add)).hasMessageContaining("已在收藏列表");

        CollectDelReq del = new CollectDelReq();
        del.setQuestionNum(num(f, 2));
        service.delCollect(del);
        assertThat(service.queryCollectList().getQuestionCount()).isEqualTo(1);
        // A second removal gets its own message, distinct from the one for a question never
        // collected in the check just below.
        assertThatThrownBy(() -> service.delCollect(del)).hasMessageContaining("已移除收藏列表");
        // collecting again revives the same row
        service.addCollect(add);
        List<Collect> rows = collectMapper.queryCollect(f.bizId, f.student1);
        assertThat(rows).hasSize(2);
        del.setQuestionNum(num(f, 1));
        assertThatThrownBy(() -> service.delCollect(del)).hasMessageContaining("当前题目不在收藏列表");

        QuestionDetailReq detail = new QuestionDetailReq();
        detail.setKnowledgeNum(f.k2.getNum());
        // Type 2 reads the collection: under K2 only the third question is collected, flagged
        // isCollect 1. Type 1 reads the error book, where K2 holds the second and third questions
        // and the root holds all three.
        detail.setType(2);
        assertThat(service.queryErrorOrCollectQuestionDetail(detail)).extracting(QuestionDetailRsp::getQuestionNum,
                QuestionDetailRsp::getIsCollect).containsExactly(tuple(num(f, 2), 1));
        detail.setType(1);
        assertThat(service.queryErrorOrCollectQuestionDetail(detail)).extracting(QuestionDetailRsp::getQuestionNum)
                .containsExactlyInAnyOrder(num(f, 1), num(f, 2));
        detail.setKnowledgeNum(f.root.getNum());
        assertThat(service.queryErrorOrCollectQuestionDetail(detail)).hasSize(3);
        detail.setType(null);
        assertThatThrownBy(() -> service.queryErrorOrCollectQuestionDetail(detail)).hasMessageContaining("类型不能为空");
    }

    @Test
    void explanationIsOneRowPerStudentAndQuestion() {
        StudentFixture f = errorBook();
        // Two calls for the same question leave one row holding the second text and the picture
        // URLs, so a later call overwrites rather than adds.
        QuestionExplanationModReq req = new QuestionExplanationModReq();
        req.setQuestionNum(num(f, 0));
        req.setStuExplanation("第一次");
        service.modQuestionExplanation(req);
        req.setStuExplanation("第二次");
        req.setPicUrls("http://127.0.0.1/p.png");
        service.modQuestionExplanation(req);
        List<StuQuestionExplain> rows = stuQuestionExplainMapper.queryExplainsBy(f.bizId, f.student1,
                Lists.newArrayList(f.questions.get(0).getId()));
        assertThat(rows).extracting(StuQuestionExplain::getExplainStr, StuQuestionExplain::getUrls)
                .containsExactly(tuple("第二次", "http://127.0.0.1/p.png"));
        // An empty question num is refused.
        req.setQuestionNum("");
        assertThatThrownBy(() -> service.modQuestionExplanation(req)).hasMessageContaining("题目num");
    }

    @Test
    void reanswerAndItsRecords() {
        StudentFixture f = errorBook();
        ErrorQuestionListReq listReq = new ErrorQuestionListReq();
        listReq.setPageDto(new PageDto());
        // No records exist before any re-answer is submitted.
        assertThat(service.answerErrorRecord(listReq)).isEmpty();

        // the placeholder explanation keeps a question out of the re-answer list
        Questions q3 = f.questions.get(2);
        q3.setHtmlExplanation("<p>请认真听讲</p>");
        questionsMapper.updateById(q3);
        List<QuestionItem> toAnswer = service.errorForAnswerQuestionList(listReq);
        assertThat(toAnswer).extracting(QuestionItem::getNum).containsExactlyInAnyOrder(num(f, 0), num(f, 1));
        assertThat(toAnswer.get(0).getDescriptionJsonStr()).isNotBlank();
        ErrorQuestionListReq byKnowledge = new ErrorQuestionListReq();
        byKnowledge.setPageDto(new PageDto());
        // K2 holds the second and third questions, and the placeholder already excludes the third,
        // so only the second is listed.
        byKnowledge.setKnowledgeNum(f.k2.getNum());
        assertThat(service.errorForAnswerQuestionList(byKnowledge)).extracting(QuestionItem::getNum)
                .containsExactly(num(f, 1));

        ErrorBookReanswerReq req = new ErrorBookReanswerReq();
        // Four items are submitted: the first answered right, the second wrong (its stored answer
        // is B), the third blank, and a number that does not exist. totalCount counts all four and
        // answerCount 3, but only the first two are judged, giving one right, one wrong and only
        // the first in the right list.
        req.setAnswerList(Lists.newArrayList(item(num(f, 0), "A"), item(num(f, 1), "A"), item(num(f, 2), " "),
                item("none" + f.tag, "B")));
        ErrorBookReanswerResp resp = service.reanswer(req);
        assertThat(resp.getTotalCount()).isEqualTo(4);
        assertThat(resp.getAnswerCount()).isEqualTo(3);
        assertThat(resp.getRightCount()).isEqualTo(1);
        assertThat(resp.getErrorCount()).isEqualTo(1);
        assertThat(resp.getRightQuestionNums()).containsExactly(num(f, 0));
        // Submitting the same answers again makes a second record instead of replacing the first,
        // so the page count below is 2.
        service.reanswer(req);

        List<AnswerErrorRecordRsp> records = service.answerErrorRecord(listReq);
        assertThat(listReq.getPageDto().getCount()).isEqualTo(2);
        assertThat(records).hasSize(2);
        AnswerErrorRecordRsp record = records.get(0);
        // A record holds only the two judged questions, so its right rate is 1 of 2, or 0.5.
        assertThat(record.getQuestionCount()).isEqualTo(2);
        assertThat(record.getRightCount()).isEqualTo(1);
        assertThat(record.getRightRate()).isEqualByComparingTo(new BigDecimal("0.5"));
        assertThat(record.getCreateTime()).isNotNull();

        NumReq numReq = new NumReq();
        numReq.setNum(record.getNum());
        // Details are looked up by the record's num and return the answers as submitted.
        List<QuestionDetailRsp> details = service.questionDetailByAnswerRecordNum(numReq);
        assertThat(details).extracting(QuestionDetailRsp::getQuestionNum, QuestionDetailRsp::getUserAnswer)
                .containsExactlyInAnyOrder(tuple(num(f, 0), "A"), tuple(num(f, 1), "A"));
        f.login(f.student2);
        // Student 2 gets an empty list for student 1's record instead of an error, so details are
        // limited to the current student.
        assertThat(service.questionDetailByAnswerRecordNum(numReq)).isEmpty();
        // A blank num and an empty answer list are both refused.
        assertThatThrownBy(() -> service.questionDetailByAnswerRecordNum(new NumReq())).hasMessageContaining("num不能为空");
        ErrorBookReanswerReq none = new ErrorBookReanswerReq();
        assertThatThrownBy(() -> service.reanswer(none)).hasMessageContaining("提交答案不能为空");
    }

    @Test
    void questionsWithNullTextsAreListedAndReanswered() {
        StudentFixture f = errorBook();
        // no answer, explanation or material stored, as for a subjective question
        questionsMapper.update(null, Wrappers.<Questions>update().set("answer", null).set("html_explanation", null)
                .set("html_material", null).eq("id", f.questions.get(0).getId()));
        ErrorQuestionListReq listReq = new ErrorQuestionListReq();
        listReq.setPageDto(new PageDto());
        // With answer, explanation and material all null, the first question is still listed,
        // unlike the empty and placeholder explanations in the earlier tests.
        assertThat(service.errorForAnswerQuestionList(listReq)).extracting(QuestionItem::getNum)
                .containsExactlyInAnyOrder(num(f, 0), num(f, 1), num(f, 2));
        ErrorBookReanswerReq req = new ErrorBookReanswerReq();
        // The first question now has no stored answer, so its A is judged wrong, while B is the
        // second question's answer. The null answer is judged rather than skipped, and the record
        // counts both questions.
        req.setAnswerList(Lists.newArrayList(item(num(f, 0), "A"), item(num(f, 1), "B")));
        ErrorBookReanswerResp resp = service.reanswer(req);
        assertThat(resp.getRightCount()).isEqualTo(1);
        assertThat(resp.getErrorCount()).isEqualTo(1);
        assertThat(service.answerErrorRecord(listReq)).extracting(AnswerErrorRecordRsp::getQuestionCount)
                .containsExactly(2);
    }

    private static AnswerQuestionItem item(String num, String answer) {
        AnswerQuestionItem item = new AnswerQuestionItem();
        item.setNum(num);
        item.setAnswer(answer);
        return item;
    }
}
