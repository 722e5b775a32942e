/*
 * Consumes one JSON answer message at a time. The answer service grades it and returns an event.
 * The listener builds and saves the exam result from that event, adds the wrong questions to the
 * student's error book, then refreshes question, knowledge, exam and class exam statistics, and
 * finally recomputes this one student's rank. A rejected submission ends with a warning and none
 * of these steps run. The steps run in a fixed order and share only local values taken from the
 * event and the message.
 */
package cn.mirevo.teach.assistant.classmanager.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerEvent;
import cn.mirevo.teach.assistant.answer.dto.AnswerMessage;
import cn.mirevo.teach.assistant.answer.service.AnswerService;
import cn.mirevo.teach.assistant.answer.service.ExamResultService;
import cn.mirevo.teach.assistant.classmanager.dto.RankUpdateReq;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamService;
import cn.mirevo.teach.assistant.classmanager.service.UserRankService;
import cn.mirevo.teach.assistant.dao.entity.ErrorBook;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.enums.ExamStatusEnum;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeStaticService;
import cn.mirevo.teach.assistant.knowledge.service.UserKnowledgeStaticService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.assistant.stuclient.service.ErrorBookAndCollectService;
import cn.mirevo.teach.common.utils.IdGen;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * Grades each answer that AnswerService.answer and the import of answer sheets send on
 * kafka.topic.answerMsg, then records the result, the error book, the statistics (the class exam's
 * too) and the rank.
 */
@Component
public class AnswerMsgListener {
    private static final Logger log = LoggerFactory.getLogger(AnswerMsgListener.class);

    @Autowired
    private AnswerService answerService;
    @Autowired
    private ExamResultService examResultService;
    @Autowired
    private ErrorBookAndCollectService errorBookAndCollectService;
    @Autowired
    private QuestionService questionService;
    @Autowired
    private KnowledgeStaticService knowledgeStaticService;
    @Autowired
    private UserKnowledgeStaticService userKnowledgeStaticService;
    @Autowired
    private ExamService examService;
    @Autowired
    private ClassExamService classExamService;
    @Autowired
    private UserRankService userRankService;
    /**
     * Supplies a fresh result number whenever the message's examResultNum is null or empty.
     */
    @Autowired
    private IdGen idGen;

    /**
     * A JSON parse failure is not caught here; it leaves the method as IOException for the
     * listener container.
     */
    @KafkaListener(topics = "${kafka.topic.answerMsg}")
    public void onAnswerMsg(String json) throws IOException {
        AnswerMessage message = JacksonUtil.str2Obj(json, AnswerMessage.class);
        AnswerEvent event;
        try {
            // A rejection surfaces as IllegalArgumentException; it is logged with the raw JSON and
            // the message is dropped, so no result, error book, statistics or rank change follows.
            event = answerService.wrapAnswerTransaction(message.getReq(), message.getUserId(), message.getBizId(),
                    message.getExamScore());
        } catch (IllegalArgumentException e) {
            log.warn("onAnswerMsg: 答题被拒绝 {}, msg={}", e.getMessage(), json);
            return;
        }
        Long bizId = event.getBizId();
        Long userId = event.getUserId();
        List<AnswerEsModel> answers = event.getAnswerList();
        // Any answer whose answerIsRight is not exactly 1, null included, counts as wrong; 10
        // answers with 7 marked 1 leave 3 wrong ones.
        List<AnswerEsModel> wrongAnswers = answers.stream().filter(a -> !Objects.equals(a.getAnswerIsRight(), 1))
                .collect(Collectors.toList());

        // 导入的答题卡带有总成绩，学员答题按各题得分合计
        BigDecimal score = event.getExamScore() != null ? event.getExamScore()
                : answers.stream().map(AnswerEsModel::getScore).reduce(BigDecimal.ZERO, BigDecimal::add);
        ExamResult result = new ExamResult();
        // 导入的答题卡不带结果编号
        result.setNum(StringUtils.isEmpty(message.getExamResultNum()) ? idGen.getNum() : message.getExamResultNum());
        result.setBizId(bizId);
        result.setClassId(event.getClassId());
        result.setExamId(event.getExamId());
        result.setClassExamId(event.getClassExamId());
        result.setUserId(userId);
        result.setExamStatus(ExamStatusEnum.COMMIT.getValue());
        result.setExamScore(score);
        // Right rate is the share of answers not counted wrong, kept at four decimals and rounded
        // half up: 7 of 10 gives 0.7000, 2 of 3 gives 0.6667.
        result.setExamRightRate(BigDecimal.valueOf(answers.size() - wrongAnswers.size())
                .divide(BigDecimal.valueOf(answers.size()), 4, RoundingMode.HALF_UP));
        // Commit time is taken from the message, not from when this listener runs.
        result.setExamCommitTime(message.getCommitDate());
        // The student is recorded as both creator and updater of the result.
        result.setCreateBy(userId);
        result.setUpdateBy(userId);
        examResultService.insertOrUpdate(result);

        // One error book row per wrong answer, marked not deleted and stamped with the current
        // time; with no wrong answers an empty list is passed.
        errorBookAndCollectService.addErrorBook(wrongAnswers.stream().map(a -> {
            ErrorBook errorBook = new ErrorBook();
            errorBook.setBizId(bizId);
            errorBook.setUserId(userId);
            errorBook.setQuestionId(a.getQuestionId());
            errorBook.setIsDeleted(0);
            errorBook.setUpdateBy(userId);
            errorBook.setUpdateTime(new Date());
            return errorBook;
        }).collect(Collectors.toList()));

        // Question and knowledge statistics receive every answer, right or wrong, not just the
        // wrong ones.
        questionService.updateStatistic(bizId, answers);
        knowledgeStaticService.updateStaticCount(bizId, answers);
        userKnowledgeStaticService.updateStatic(bizId, event.getClassId(), event.getExamId(), userId,
                event.getClassExamId(), answers);
        // Exam and class exam statistics are refreshed only for this event's exam and class exam,
        // each wrapped in a one-element list.
        examService.updateStatic(bizId, Lists.newArrayList(event.getExamId()));
        classExamService.updateStatic(bizId, Lists.newArrayList(event.getClassExamId()));

        RankUpdateReq rankUpdateReq = new RankUpdateReq();
        rankUpdateReq.setBizId(bizId);
        // The rank update covers only this student, passed as a one-element set.
        rankUpdateReq.setUserIds(Sets.newHashSet(userId));
        userRankService.updateUserRank(rankUpdateReq);
    }
}
