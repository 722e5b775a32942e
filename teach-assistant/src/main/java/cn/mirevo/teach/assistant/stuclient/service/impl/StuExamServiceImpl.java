/*
 * Serves the student client's exam views: a paginated list of the current student's exam results
 * with class rank and explanation status, a per-question answer sheet for one result, full
 * question details with the student's answer history, collections and notes, a per-knowledge-point
 * score breakdown, student remarks, and the usage-category tree. Most entry points read the
 * logged-in student from StudentLoginUtils and scope their lookups by that student's bizId and id.
 * Data is joined in memory from the relational mappers, from the answer and question search
 * indexes via AnswerEsService and EsService, and from a Redis hash of knowledge-point statistics.
 * queryExamQuestionDetail delegates to queryQuestionDetailByQuestionId, which calls
 * buildQuestionViewDetail for each question.
 */
package cn.mirevo.teach.assistant.stuclient.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.dto.ExamUsageDto;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Collect;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.StuQuestionExplain;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.CollectMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuQuestionExplainMapper;
import cn.mirevo.teach.assistant.exampaper.dto.QuestionOptionDto;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeItemDto;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.assistant.stuclient.dto.StuExamAnswer;
import cn.mirevo.teach.assistant.stuclient.req.ExamAnalysisReq;
import cn.mirevo.teach.assistant.stuclient.req.QuestionDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.StuExamDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.StuExamListReq;
import cn.mirevo.teach.assistant.stuclient.req.StuExamUsageTreeReq;
import cn.mirevo.teach.assistant.stuclient.rsp.ExamKnowledgeListResp;
import cn.mirevo.teach.assistant.stuclient.rsp.QuestionDetailRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.QuestionViewDetail;
import cn.mirevo.teach.assistant.stuclient.rsp.StuExamDetailRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.StuExamListRsp;
import cn.mirevo.teach.assistant.stuclient.service.StuExamService;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.utils.HtmlToJson;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service whose fields are all injected collaborators, so concurrent calls share
 * only the mappers, services and the Redis template.
 */
@Service
public class StuExamServiceImpl implements StuExamService {

    private final static Logger log = LoggerFactory.getLogger(StuExamServiceImpl.class);

    @Autowired
    private ExamResultMapper examResultMapper;

    @Autowired
    private ExamMapper examMapper;

    @Autowired
    private AnswerEsService answerEsService;

    @Autowired
    private QuestionsMapper questionsMapper;

    @Autowired
    private QuestionService questionService;

    @Autowired
    private StuQuestionExplainMapper stuQuestionExplainMapper;

    @Autowired
    private CollectMapper collectMapper;

    @Autowired
    private ExamQuestionsRelMapper examQuestionsRelMapper;

    @Autowired
    private ClassExamMapper classExamMapper;

    /**
     * Used only to read the per-business knowledge statistics hash; hash values are cast straight
     * to KnowledgeItemDto, so the template's value serializer must restore that type.
     */
    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * First part of the Redis key, which is this prefix, then the bizId, then the literal
     * knowledgeCache; with bizId 7 the key ends in 7knowledgeCache.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Autowired
    private EsService esService;

    @Autowired
    private ExamUsageService examUsageService;


    /**
     * Returns one page of the student's exam results filtered by type, status, free-text query and
     * optional usage numbers, enriched with exam name, score, accuracy, participant total, class
     * explanation status and rank. Rows whose exam is not found are skipped, so a page may hold
     * fewer items than curPageCount reports. Return values differ by case: null when no student is
     * logged in, the page is empty or none of the exams are found; an empty list when the student
     * has no id or the usage numbers match nothing.
     */
    @Override
    public List<StuExamListRsp> queryStuExamList(StuExamListReq req) {
        log.info("queryStuExamList req: {}", req);
        // Both checks throw IllegalArgumentException before any lookup, so a missing type or page
        // object never reaches the mappers.
        Preconditions.checkArgument(req.getType() != null, "type 不能为空");
        Preconditions.checkArgument(req.getPageDto() != null, "分页信息不能为空");
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("queryStuExamDetail userInfo is null");
            return null;
        }
        if (userInfo.getId() == null) {
            return Collections.emptyList();
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("queryStuExamList get bizId: {}, userId: {}", bizId, userId);

        // Stays null when no usage numbers are given and is passed as-is to both the list query
        // and the count query.
        List<Long> usageIds=null;
        if (CollectionUtils.isNotEmpty(req.getUsageNums())){
            usageIds=examUsageService.queryIdByNums(req.getUsageNums());
            // Usage numbers that resolve to no ids end the call with an empty list instead of
            // querying with an empty filter.
            if (CollectionUtils.isEmpty(usageIds)){
                log.info("queryStuExamList,根据usageNums:{}未查询到记录",req.getUsageNums());
                return Collections.emptyList();
            }
        }

        // Offset and page size come straight from the request's page object; the count query below
        // reuses the same filters without paging so the total matches the page.
        List<ExamResult> resultList = examResultMapper.queryStuExamList(
            bizId, userId, req.getType(), req.getStatus(), req.getQuery(),
            req.getPageDto().getOffset(),
            req.getPageDto().getPageSize(),
            usageIds);

        // 获取考试公开讲解状态
        // 获取班级ID
        Set<Long> classIds = resultList.stream().map(ExamResult::getClassId).collect(Collectors.toSet());
        // Keys are the class id text directly followed by the exam id text, e.g. class 12 and exam
        // 345 give "12345"; on a duplicate key the later ClassExam row wins. Both maps stay empty
        // when the page has no rows.
        Map<String, Integer> classIdExamId2PublicExplanationStatusMap = Maps.newHashMap();
        Map<Long, String> classExamId2ClassExamNum = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(classIds)) {
            List<ClassExam> classExamList = classExamMapper.queryClassExamByClassIds(bizId, classIds);
            classIdExamId2PublicExplanationStatusMap = classExamList.stream().collect(
                Collectors.toMap(
                    item -> item.getClassId().toString() + item.getExamId().toString(),
                    ClassExam::getPublicExplanationStatus,
                    (k1, k2) -> k2));
            // Keyed by ClassExam id, which each ExamResult carries as classExamId; toMap without a
            // merge function throws IllegalStateException if the same id appears twice.
            classExamId2ClassExamNum = classExamList.stream().collect(
                Collectors.toMap(
                    ClassExam::getId,
                    ClassExam::getNum));
        }

        if (CollectionUtils.isEmpty(resultList)) {
            log.info("queryStuExamList resultList is empty");
            return null;
        }
        // The total and the size of this page are written back into the request's page object, so
        // callers read pagination from the request rather than from the returned list.
        Integer count = examResultMapper.queryStuExamCount(
            bizId, userId, req.getType(), req.getStatus(), req.getQuery(),usageIds);
        req.getPageDto().setCount(count);
        req.getPageDto().setCurPageCount(resultList.size());

        Set<Long> examIds = resultList.stream().map(ExamResult::getExamId).collect(Collectors.toSet());
        log.info("queryStuExamList examIds: {}", examIds);
        // One call returns participant totals for every exam on the page keyed by exam id; a
        // missing entry leaves totalUser null.
        Map<Long, Integer> examTotalMap = examResultMapper.queryExamTotal(bizId, examIds);
        log.info("queryStuExamList examTotalMap: {}", examTotalMap);
        List<Exam> examList = examMapper.queryExamByIds(examIds);
        if (CollectionUtils.isEmpty(examList)) {
            log.info("queryStuExamList examList is empty");
            return null;
        }
        Map<Long, Exam> examMap = examList.stream().collect(Collectors.toMap(Exam::getId, a -> a));
        List<StuExamListRsp> respList = Lists.newArrayList();
        for (ExamResult result : resultList) {
            StuExamListRsp resp = new StuExamListRsp();
            Exam exam = examMap.get(result.getExamId());
            if (exam == null) {
                log.info("queryStuExamList exam is null, examId: {}", result.getExamId());
                continue;
            }
            // Built the same way as the map keys above so the lookup matches; a null classId here
            // would throw NullPointerException.
            String classIdExamId = result.getClassId().toString() + result.getExamId().toString();
            // Explanation status and class exam number are only set when found, leaving the
            // response defaults otherwise.
            if (classIdExamId2PublicExplanationStatusMap.get(classIdExamId) != null) {
                resp.setPublicExplanationStatus(classIdExamId2PublicExplanationStatusMap.get(classIdExamId));
            }
            if (classExamId2ClassExamNum.get(result.getClassExamId()) != null) {
                resp.setClassExamNum(classExamId2ClassExamNum.get(result.getClassExamId()));
            }
            resp.setExamResultNum(result.getNum());
            resp.setExamStatus(result.getExamStatus());
            resp.setExamNum(exam.getNum());
            resp.setExamName(exam.getExamName());
            resp.setUpdateTime(result.getUpdateTime());
            // Each optional field is copied only when non-null, so the response leaves it unset
            // rather than holding the text "null".
            if (result.getExamCommitTime() != null) {
                resp.setExamDate(result.getExamCommitTime());
            }
            if (result.getExamScore() != null) {
                resp.setScore(result.getExamScore().toString());
            }
            if (result.getExamRightRate() != null) {
                resp.setAccuracy(result.getExamRightRate().toString());
            }
            // 考试总人数
            Integer total = examTotalMap.get(result.getExamId());
            resp.setTotalUser(total);
            // 考试排名
            if (result.getClassExamId() != null) {
                Integer rank = examResultMapper.queryExamRank(
                    bizId, result.getExamId(), userId, result.getClassExamId());
                resp.setRank(rank);
            }
            respList.add(resp);
        }
        return respList;
    }


    /**
     * 查询单个考试的所有题目简单信息
     */
    @Override
    public StuExamDetailRsp queryStuExamDetail(StuExamDetailReq req) {
        // The result number is required; afterwards the method returns null when no student is
        // logged in or when the result or its exam is missing, and throws when the result belongs
        // to another student.
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getExamResultNum()), "examResultNum 不能为空");
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("queryStuExamDetail userInfo is null");
            return null;
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("queryStuExamDetail get bizId: {}, userId: {}, req: {}", bizId, userId, req);
        ExamResult examResult = examResultMapper.queryResultByNum(req.getExamResultNum());
        if (examResult == null) {
            log.info("queryStuExamDetail get examResult is null");
            return null;
        }
        // Ownership check: a student may only read results whose userId equals the logged-in id.
        if (examResult.getUserId() != userId) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无权查看该考试记录");
        }
        Exam exam = examMapper.selectById(examResult.getExamId());
        if (exam == null) {
            log.info("queryStuExamDetail get exam is null");
            return null;
        }
        // 查询考试下所有题
        List<ExamQuestionsRel> examQuestionsRelList = examQuestionsRelMapper.queryByExamId(exam.getId());
        List<Long> allQuestionIds = examQuestionsRelList.stream()
            .map(ExamQuestionsRel::getQuestionId)
            .collect(Collectors.toList());
        log.info("queryStuExamDetail get allQuestionIds: {}", allQuestionIds);
        // 查询用户的所有做题记录
        UserKnowledgeReq userKnowledgeReq = new UserKnowledgeReq();
        userKnowledgeReq.setBizId(bizId);
        userKnowledgeReq.setUserIds(Lists.newArrayList(examResult.getUserId()));
        userKnowledgeReq.setClassIds(Lists.newArrayList(examResult.getClassId()));
        userKnowledgeReq.setExamIds(Lists.newArrayList(examResult.getExamId()));
        List<AnswerEsModel> answerList = answerEsService.queryModelByParam(userKnowledgeReq);
        // An empty answer list only logs; the loop below then emits entries that carry nothing but
        // the seq.
        if (CollectionUtils.isEmpty(answerList)) {
            log.info("queryStuExamDetail query answerEsModels is empty");
        }

        // 查询题号
        Set<Long> questionIds = answerList.stream()
            .map(AnswerEsModel::getQuestionId).collect(Collectors.toSet());
        Map<Long, String> questionMap = questionsMapper.queryNumsByIds(questionIds);

        StuExamDetailRsp resp = new StuExamDetailRsp();
        resp.setExamNum(exam.getNum());
        resp.setExamResultNum(examResult.getNum());
        resp.setExamName(exam.getExamName());
        if (examResult.getExamScore() != null) {
            resp.setScore(examResult.getExamScore().toString());
        }
        if (examResult.getExamRightRate() != null) {
            resp.setAccuracy(examResult.getExamRightRate().toString());
        }
        // questionTotal counts all linked questions while questionRight counts only those whose
        // first matching answer is marked right, e.g. 20 linked questions with 15 right answers
        // give 15 of 20.
        resp.setQuestionTotal(allQuestionIds.size());
        resp.setTeaRemark(examResult.getTeacherRemark());
        resp.setTeaStar(examResult.getIsStar());
        resp.setStuRemark(examResult.getStudentRemark());
        List<StuExamAnswer> answers = Lists.newArrayList();
        List<Long> rightQid = Lists.newArrayList();
        // Fallback seq for unanswered questions; answered ones take questionSeq from the answer
        // model instead. When a question id repeats, the later link's seq wins.
        Map<Long, Integer> questionId2SeqMap = examQuestionsRelList.stream()
            .collect(
                Collectors.toMap(
                    ExamQuestionsRel::getQuestionId,
                    ExamQuestionsRel::getSeq,
                    (k1, k2) -> k2));
        // Scans the whole answer list for each question, so cost grows with questions times
        // answers; when several answers match, only the first in the order returned by the service
        // is used.
        for (Long qid : allQuestionIds) {
            List<AnswerEsModel> models = answerList.stream().filter(a -> a.getQuestionId().equals(qid)).
                collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(models)) {
                AnswerEsModel answer = models.get(0);
                // Only the value 1 counts as right; any other value is still reported through
                // isRight but not counted.
                if (answer.getAnswerIsRight() == 1) {
                    rightQid.add(qid);
                }
                StuExamAnswer stuExamAnswer = new StuExamAnswer();
                answers.add(stuExamAnswer);
                stuExamAnswer.setSeq(answer.getQuestionSeq());
                stuExamAnswer.setStuAnswer(answer.getAnswer());
                stuExamAnswer.setRightAnswer(answer.getRightAnswer());
                stuExamAnswer.setIsRight(answer.getAnswerIsRight());
                //添加题号
                if (questionMap != null) {
                    stuExamAnswer.setQuestionNum(questionMap.get(answer.getQuestionId()));
                }
            } else {
                StuExamAnswer stuExamAnswer = new StuExamAnswer();
                answers.add(stuExamAnswer);
                stuExamAnswer.setSeq(questionId2SeqMap.get(qid));
            }
        }

        resp.setQuestionRight(rightQid.size());
        resp.setAnswerList(answers);
        return resp;
    }


    /**
     * 查询考试中题目详细信息
     */
    @Override
    public List<QuestionDetailRsp> queryExamQuestionDetail(QuestionDetailReq req) {
        // Either a result number or an exam number is required; when both are given the result
        // number wins and the exam is resolved through that result.
        if (StringUtils.isEmpty(req.getExamResultNum()) && StringUtils.isEmpty(req.getExamNum())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "num不能为空");
        }
        // The student id scopes the answer, collection and explanation lookups done by the
        // delegate.
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("queryExamQuestionDetail get bizId: {}, userId: {}, req: {}", bizId, userId, req);
        Exam exam = null;
        if (StringUtils.isNotBlank(req.getExamResultNum())) {
            // Both branches return null when their record is missing, so an unknown number yields
            // null rather than an empty list.
            ExamResult examResult = examResultMapper.queryResultByNum(req.getExamResultNum());
            if (examResult == null) {
                log.info("queryExamQuestionDetail get examResult is null");
                return null;
            }
            exam = examMapper.selectById(examResult.getExamId());
            if (exam == null) {
                log.info("queryExamQuestionDetail get exam1 is null");
                return null;
            }
        } else if (StringUtils.isNotBlank(req.getExamNum())) {
            exam = examMapper.queryByNum(req.getExamNum());
            if (exam == null) {
                log.info("queryExamQuestionDetail get exam2 is null");
                return null;
            }
        }
        // 查询考试下所有题
        List<ExamQuestionsRel> examQuestionsRelList = examQuestionsRelMapper.queryByExamId(exam.getId());
        List<Long> allQuestionIds = examQuestionsRelList.stream()
            .map(ExamQuestionsRel::getQuestionId)
            .collect(Collectors.toList());
        log.info("queryExamQuestionDetail get allQuestionIds: {}", allQuestionIds);
        // Seq per question id passed to the delegate; toMap without a merge function throws
        // IllegalStateException if the exam links the same question twice.
        Map<Long, Integer> questionSeqMap = examQuestionsRelList.stream().
            collect(Collectors.toMap(ExamQuestionsRel::getQuestionId, ExamQuestionsRel::getSeq));

        return queryQuestionDetailByQuestionId(bizId, exam.getId(), userId, allQuestionIds, questionSeqMap);
    }

    /**
     * 批量查询题详情 复用查询响应体
     *
     * @param bizId           企业id
     * @param examId          考试id
     * @param userId          用户id
     * @param questionIds     查询的题目 id
     * @param questionSeqMap questionId2SeqMap
     * @return 题目信息
     */
    @Override
    public List<QuestionDetailRsp> queryQuestionDetailByQuestionId(Long bizId,
                                                                   Long examId, Long userId,
                                                                   List<Long> questionIds, Map<Long, Integer> questionSeqMap) {
        log.info("queryQuestionDetailByQuestionId questionIds: {}", questionIds);

        List<Questions> questionsList = questionsMapper.querySimpleByIds(questionIds);
        if (CollectionUtils.isEmpty(questionsList)) {
            log.info("queryQuestionDetailByQuestionId questionsList is null");
            return Collections.emptyList();
        }
        // 查询用户的考试记录
        UserKnowledgeReq userKnowledgeReq = new UserKnowledgeReq();
        userKnowledgeReq.setBizId(bizId);
        userKnowledgeReq.setUserIds(Lists.newArrayList(userId));
        userKnowledgeReq.setQIds(questionIds);
        List<AnswerEsModel> answerList = answerEsService.queryModelByParam(userKnowledgeReq);
        log.info("queryQuestionDetailByQuestionId answerList size: {}", answerList.size());
        // 计算每个题做错的次数
        Map<Long, List<AnswerEsModel>> answerModelMap = answerList.stream()
            .collect(Collectors.groupingBy(AnswerEsModel::getQuestionId));

        // 查询题详细信息
        QuestionEsQuery esQuery = new QuestionEsQuery();
        esQuery.setQuestionsIds(questionIds);
        esQuery.setExamMode(false);

        List<QuestionView> questionViewList = questionService.buildQuestionView(bizId, esQuery);
        log.info("queryQuestionDetailByQuestionId questionViewList : {}", questionViewList);
        // Views are keyed by question number, not id, so the join below goes through
        // Questions.num; a repeated number would make toMap throw IllegalStateException.
        Map<String, QuestionView> questionViewMap = questionViewList.stream().collect(
            Collectors.toMap(QuestionView::getNum, a -> a));

        // 查询是否收藏
        List<Collect> collectList = collectMapper.queryCollectsBy(bizId, userId, questionIds);
        // Collections and explanations are keyed by question id with toMap, so a second row for
        // the same question would throw IllegalStateException.
        Map<Long, Collect> collectMap = collectList.stream().collect(Collectors.toMap(Collect::getQuestionId, a -> a));

        // 查询学生解析
        List<StuQuestionExplain> explainList = stuQuestionExplainMapper.queryExplainsBy(bizId, userId, questionIds);
        Map<Long, StuQuestionExplain> explainMap = explainList.stream().
            collect(Collectors.toMap(StuQuestionExplain::getQuestionId, a -> a));

        // 保证试卷题目顺序
        List<Questions> sortQuestionList = Lists.newArrayList();
        for (Long qId : questionIds) {
            List<Questions> questionsL = questionsList.stream().filter(a -> a.getId().equals(qId)).collect(Collectors.toList());
            if (questionsL.size() > 0) {
                sortQuestionList.add(questionsL.get(0));
            }
        }
        List<QuestionDetailRsp> respList = Lists.newArrayList();
        for (Questions questions : sortQuestionList) {
            Long qId = questions.getId();
            log.info("queryQuestionDetailByQuestionId qId: {}", qId);
            String qNum = questions.getNum();
            QuestionDetailRsp resp = new QuestionDetailRsp();
            resp.setQuestionNum(qNum);
            if (questionSeqMap != null) {
                Integer seq = questionSeqMap.get(qId);
                resp.setSeq(seq);
            }
            // userAnswer is the first model in the returned list, and errorCount counts every
            // model with answerIsRight 0, e.g. attempts marked 0, 1, 0 give errorCount 2;
            // questions never answered leave both unset.
            List<AnswerEsModel> answerEsModels = answerModelMap.get(qId);
            if (CollectionUtils.isNotEmpty(answerEsModels)) {
                AnswerEsModel answer = answerEsModels.get(0);
                resp.setUserAnswer(answer.getAnswer());
                int count = 0;
                for (AnswerEsModel model : answerEsModels) {
                    if (model.getAnswerIsRight() == 0) {
                        count++;
                    }
                }
                resp.setErrorCount(count);
            }
            // isCollect defaults to 0 and becomes 1 when any collect row exists for the question.
            resp.setIsCollect(0);
            Collect collect = collectMap.get(qId);
            if (collect != null) {
                resp.setIsCollect(1);
            }
            // 增加难度
            resp.setAccuracy(questions.getDifficulty().toString());

            StuQuestionExplain explain = explainMap.get(qId);
            if (explain != null) {
                resp.setStuExplanation(explain.getExplainStr());
                resp.setPicUrls(explain.getUrls());
            }

            // Only questions with a rendered view are added, so the returned list can be shorter
            // than questionIds.
            QuestionView questionView = questionViewMap.get(qNum);
            if (questionView != null) {
                QuestionViewDetail viewDetail = buildQuestionViewDetail(questionView);
                resp.setQuestionViewDetail(viewDetail);
                respList.add(resp);
            } else {
                log.info("queryQuestionDetailByQuestionId get resp: {}", resp);
            }
        }
        return respList;
    }

    /**
     * Copies the header fields of a rendered view and fills content from the matching question
     * item: material, description, explanation and option labels go through HtmlToJson.parse,
     * options are re-serialized to a JSON string, and the rest is copied. When no item matches the
     * view number, only the header fields are set.
     */
    @Override
    public QuestionViewDetail buildQuestionViewDetail(QuestionView questionView) {
        QuestionViewDetail detail = new QuestionViewDetail();
        detail.setNum(questionView.getNum());
        detail.setSourceType(questionView.getSourceType());
        detail.setSourceExamNum(questionView.getSourceExamNum());
        detail.setSourceExamName(questionView.getSourceExamName());
        detail.setType(questionView.getType());
        if (StringUtils.isNotBlank(questionView.getMaterial())) {
            detail.setMaterial(HtmlToJson.parse(questionView.getMaterial()));
        }
        detail.setInExamTimes(questionView.getInExamTimes());
        detail.setAnswerTimes(questionView.getAnswerTimes());
        detail.setAccuracy(questionView.getAccuracy());
        detail.setCreateName(questionView.getCreatorName());
        detail.setUpdateTime(questionView.getUpdateTime());

        // 填充题目
        QuestionItem questionItem = null;
        for (QuestionItem item : questionView.getQuestions()) {
            if (item.getNum().equals(detail.getNum())) {
                questionItem = item;
            }
        }
        if (questionItem != null) {
            detail.setDescription(HtmlToJson.parse(questionItem.getDescription()));
            List<QuestionOptionDto> optionList = null;
            // A malformed options string is logged and leaves options unset instead of failing the
            // whole detail.
            try {
                optionList = JacksonUtil.str2List(questionItem.getOptions(),
                    QuestionOptionDto.class);
            } catch (IOException e) {
                log.error("parse json with error", e);
            }
            // 选项内容转换
            if (CollectionUtils.isNotEmpty(optionList)) {
                // Labels are converted in place on the parsed list, which is then serialized back,
                // so options stay a JSON string in the response.
                for (QuestionOptionDto dto : optionList) {
                    dto.setLabel(HtmlToJson.parse(dto.getLabel()));
                }
                detail.setOptions(JacksonUtil.obj2Str(optionList));
            }
            detail.setAnswer(questionItem.getAnswer());
            detail.setExplanationVideoUrl(questionItem.getExplanationVideoUrl());
            detail.setExplanation(HtmlToJson.parse(questionItem.getExplanation()));
            detail.setAcknowledges(questionItem.getAcknowledges());
            detail.setAcknowledgeNums(questionItem.getAcknowledgeNums());
            detail.setDifficultyText(questionItem.getDifficultyText());
            detail.setDifficultyType(questionItem.getDifficultyType());
        }
        return detail;
    }

    /**
     * Saves the student's own remark on one of their exam results. Returns silently when no
     * student is logged in or when the result or its exam is missing; throws when the result
     * belongs to another student.
     */
    @Override
    public void examAnalysis(ExamAnalysisReq req) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getExamResultNum()), "examResultNum 不能为空");
        // The check is strictly under 256, so at most 255 characters are accepted; String.length
        // counts UTF-16 units, so each Chinese character counts as one.
        Preconditions.checkArgument(req.getExplain().length() < 256, "分析内容不能超过256个字");
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("examAnalysis userInfo is null");
            return;
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("examAnalysis get bizId: {}, userId: {}, req: {}", bizId, userId, req);

        ExamResult examResult = examResultMapper.queryResultByNum(req.getExamResultNum());
        if (examResult == null) {
            log.info("examAnalysis get examResult is null");
            return;
        }
        if (examResult.getUserId() != userId) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无权修改该考试记录");
        }
        // The exam is only checked for existence; nothing from it is written.
        Exam exam = examMapper.selectById(examResult.getExamId());
        if (exam == null) {
            log.info("examAnalysis get exam is null");
            return;
        }
        // Only the remark and the audit fields change on the loaded entity before updateById
        // writes it back.
        examResult.setStudentRemark(req.getExplain());
        examResult.setUpdateTime(new Date());
        examResult.setUpdateBy(userId);
        examResultMapper.updateById(examResult);
    }

    /**
     * Breaks one exam result down by knowledge point: for each point linked to the exam's
     * questions it reports name, a difficulty rate from cached statistics, total and earned score,
     * question counts and a score-based right rate. A missing result raises a business error
     * telling the student grading is still in progress. Knowledge points with no entry in the
     * Redis hash are left out.
     */
    @Override
    public List<ExamKnowledgeListResp> examKnowledgeStaticListByExamResultNum(StuExamDetailReq req) {
        req.validate();
        ExamResult examResult = examResultMapper.queryResultByNum(req.getExamResultNum());
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        Long bizId = userInfo.getBizId();
        if (examResult == null) {
            log.info("stu knowledgeList: 根据num无法查询到考试记录，bizId:{},num:{}", bizId, req.getExamResultNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "提交结果还未生成，系统正在努力批改中");
        }
        //从缓存获取知识点对应关系  key-knowledgeId value-KnowledgeItemDto
        String key = redisKeyPrefix + bizId + "knowledgeCache";
        // Loads the whole hash in one call; fields are knowledge ids as strings, which is why the
        // lookup below uses knowledgeId.toString().
        Map<Object, Object> knowledgeId2KnowledgeItemDtoMap = redisTemplate.opsForHash().entries(key);
        log.info("examKnowledgeStaticList knowledgeId2KnowledgeItemDtoMap: {}", knowledgeId2KnowledgeItemDtoMap);
        List<ExamKnowledgeListResp> result = Lists.newArrayList();

        //查询这张试卷的所有题目
        List<ExamQuestionsRel> examQuestionsRelList = examQuestionsRelMapper.queryByExamId(examResult.getExamId());
        List<Long> questionIds = examQuestionsRelList.stream().map(ExamQuestionsRel::getQuestionId).collect(Collectors.toList());

        //查询题目对应的知识点，从这些题目中得到知识点
        List<QuestionEsModel> questionEsModels = esService.queryByIds(bizId, questionIds);
        //知识点对应所有的题目关系 key-knowledgeId value-questionId
        Map<Long, Set<Long>> knowledgeId2QuestionIdSetMap = Maps.newHashMap();
        for (QuestionEsModel question : questionEsModels) {
            // getAcknowledgeIds must be non-null for every model, both here and in the flatMap
            // below.
            for (Long id : question.getAcknowledgeIds()) {
                knowledgeId2QuestionIdSetMap.computeIfAbsent(id, k -> Sets.newHashSet()).add(question.getId());
            }
        }

        Set<Long> knowledgeIds = questionEsModels.stream().flatMap(model -> model.getAcknowledgeIds().stream()).collect(Collectors.toSet());

        //统计知识点总得分 key-题目id value-题目分数
        Map<Long, BigDecimal> questionId2ScoreMap = examQuestionsRelList.stream()
            .collect(Collectors.toMap(ExamQuestionsRel::getQuestionId, ExamQuestionsRel::getScore, (k1, k2) -> k2));
        // Only finished answers of the current student in this exam and class are considered.
        List<AnswerEsModel> answerList = answerEsService.queryAnswerFinishedByUserIdsAndExamIdAndClassId(bizId,
            Sets.newHashSet(userInfo.getId()),
            examResult.getExamId(), examResult.getClassId());

        log.info("examKnowledgeStaticList answerList: {}", JSON.toJSONString(answerList));

        //判断题目答对情况，并记录答对题目的得分
        answerList = answerList.stream().filter(item -> item.getAnswerIsRight().equals(1)).collect(Collectors.toList());
        Set<Long> answerRightQuestionIdSet = answerList.stream().map(AnswerEsModel::getQuestionId).collect(Collectors.toSet());
        log.info("answerRightQuestionIdSet: {}", answerRightQuestionIdSet);

        //获取knowledge信息，题目信息，答对题目信息，组装结果
        for (Long knowledgeId : knowledgeIds) {
            ExamKnowledgeListResp resp = new ExamKnowledgeListResp();
            KnowledgeItemDto knowledgeItemDto = (KnowledgeItemDto) knowledgeId2KnowledgeItemDtoMap.get(knowledgeId.toString());
            if (knowledgeItemDto != null) {
                resp.setName(knowledgeItemDto.getName());
                Integer finishCount = knowledgeItemDto.getFinishCount();
                Integer wrongCount = knowledgeItemDto.getWrongCount();
                // Difficulty is wrongCount divided by finishCount rounded half-up to two places,
                // e.g. 3 wrong of 8 finished gives 0.375 and then 0.38; missing counts, zero
                // finished or more wrong than finished give 0.
                if (finishCount != null && wrongCount != null && finishCount > 0 && wrongCount <= finishCount) {
                    resp.setDifficultyRate(BigDecimal.valueOf((double) wrongCount / finishCount).setScale(2, RoundingMode.HALF_UP));
                } else {
                    resp.setDifficultyRate(BigDecimal.ZERO);
                }

                BigDecimal totalScore = BigDecimal.ZERO;
                BigDecimal rightScore = BigDecimal.ZERO;
                Integer knowledgeQuestionCount = 0;
                Integer correctKnowledgeQuestionCount = 0;
                //获取知识点下所有题目数，并累计知识点总得分分数
                Set<Long> questionIdSet = knowledgeId2QuestionIdSetMap.get(knowledgeId);
                if (CollectionUtils.isNotEmpty(questionIdSet)) {
                    for (Long questionId : questionIdSet) {
                        // Questions linked to the knowledge point but carrying no score in this
                        // exam are skipped, so they add to neither the total nor the question
                        // count.
                        if (questionId2ScoreMap.get(questionId) != null) {
                            totalScore = totalScore.add(questionId2ScoreMap.get(questionId));
                            knowledgeQuestionCount++;
                            //统计得分
                            if (answerRightQuestionIdSet.contains(questionId)) {
                                rightScore = rightScore.add(questionId2ScoreMap.get(questionId));
                                correctKnowledgeQuestionCount++;
                            }
                        }
                    }
                }
                resp.setTotalScore(totalScore);
                resp.setRightScore(rightScore);
                resp.setQuestionCount(knowledgeQuestionCount);
                resp.setCorrectCount(correctKnowledgeQuestionCount);
                resp.setWrongCount(knowledgeQuestionCount - correctKnowledgeQuestionCount);
                //正确率
                if (totalScore.compareTo(BigDecimal.ZERO) != 0) {
                    resp.setExamRightRate(rightScore.divide(totalScore, 2, RoundingMode.HALF_UP));
                } else {
                    resp.setExamRightRate(BigDecimal.ZERO);
                }

                result.add(resp);
            }

        }
        return result;
    }

    /**
     * Returns the full usage tree for the student's business, without filtering by the student's
     * results.
     */
    @Override
    public List<ExamUsageListRsp> examUsageTreeList() {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        return examUsageService.query(userInfo.getBizId());
    }

    /**
     * Returns the usage tree pruned to categories that hold the student's results of the requested
     * type and status, with a count per usage. Returns an empty list when the student has no
     * matching rows or the business has no usages.
     */
    @Override
    public List<ExamUsageListRsp> examUsageTree(StuExamUsageTreeReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        log.info("stu,examUsageTree,studentId:{}, req:{}", userInfo.getId(), req);

        List<ExamUsageDto> examUsageDtos=examResultMapper.queryUsageIdsByUserIdAndType(
            userInfo.getBizId(), userInfo.getId(),req.getStatus(),req.getType());
        if (CollectionUtils.isEmpty(examUsageDtos)){
            log.info("根据bizId:{},studentId:{},type:{},status:{}未查询到记录",
                userInfo.getBizId(),userInfo.getId(),req.getType(),req.getStatus());
            return Collections.emptyList();
        }

        List<ExamUsage> examUsages=examUsageService.getAllByBizId(userInfo.getBizId());
        if (CollectionUtils.isEmpty(examUsages)){
            return Collections.emptyList();
        }

        Set<Long> usageIds= Sets.newHashSet();
        Map<Long,Integer> usageId2ExamCountMap=Maps.newHashMap();
        for (ExamUsageDto examUsageDto:examUsageDtos){
            usageIds.add(examUsageDto.getUsageId());
            // Each returned row adds one to its usage's count, e.g. three rows with usage 5 give
            // count 3.
            int examCount=usageId2ExamCountMap.getOrDefault(examUsageDto.getUsageId(),0)+1;
            usageId2ExamCountMap.put(examUsageDto.getUsageId(),examCount);
        }

        Map<Long, ExamUsage> id2ExamUsageMap=examUsages.stream().collect(Collectors.toMap(ExamUsage::getId, Functions.identity()));
        Set<ExamUsage> filteredExamUsages=Sets.newHashSet();
        for (Long usageId:usageIds){
            ExamUsage examUsage=id2ExamUsageMap.get(usageId);
            if (examUsage==null){
                continue;
            }
            filteredExamUsages.add(examUsage);
            // Only the direct parent is added, and only when it belongs to this business's usages;
            // grandparents are not added by this loop.
            if (examUsage.getPid()!=null && id2ExamUsageMap.containsKey(examUsage.getPid())){
                filteredExamUsages.add(id2ExamUsageMap.get(examUsage.getPid()));
            }
        }

        // The count map still holds every usage id from the rows, including ones absent from the
        // business's usages.
        return examUsageService.buildExamUsageTrees(filteredExamUsages, usageId2ExamCountMap);
    }
}
