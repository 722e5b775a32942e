/*
 * Serves the student client's error book and favourites: it adds, soft-deletes, restores and lists
 * entries for the logged-in student, whose bizId and user id come from StudentLoginUtils on each
 * call. Both list views turn a set of question ids into a knowledge-point tree through
 * handleErrorOrCollectList. That method walks the level-0 points and recurses through
 * buildChildKnowledges, counting distinct linked questions per subtree. Re-answering error-book
 * questions writes one ErrorBookAnswerRecord per graded answer under a shared batch number;
 * answerErrorRecord and questionDetailByAnswerRecordNum read those records back. Most detail views
 * hand rendering to StuExamService and QuestionService, while errorForAnswerQuestionList converts
 * the stored HTML to JSON itself.
 */
package cn.mirevo.teach.assistant.stuclient.service.impl;

import cn.mirevo.teach.assistant.dao.dto.AnswerErrorRecordDto;
import cn.mirevo.teach.assistant.dao.entity.Collect;
import cn.mirevo.teach.assistant.dao.entity.ErrorBook;
import cn.mirevo.teach.assistant.dao.entity.ErrorBookAnswerRecord;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.StuQuestionExplain;
import cn.mirevo.teach.assistant.dao.mapper.CollectMapper;
import cn.mirevo.teach.assistant.dao.mapper.ErrorBookAnswerRecordMapper;
import cn.mirevo.teach.assistant.dao.mapper.ErrorBookMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuQuestionExplainMapper;
import cn.mirevo.teach.assistant.exampaper.dto.QuestionOptionDto;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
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
import cn.mirevo.teach.assistant.stuclient.rsp.QuestionViewDetail;
import cn.mirevo.teach.assistant.stuclient.service.ErrorBookAndCollectService;
import cn.mirevo.teach.assistant.stuclient.service.StuExamService;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.dto.NumReq;
import cn.mirevo.teach.common.utils.HtmlToJson;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.JsonUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable fields of its own; all state lives in the injected mappers and services. Each
 * public method reads the current student afresh, so calls carry no state between them.
 */
@Service
public class ErrorBookAndCollectServiceImpl implements ErrorBookAndCollectService {
    private final static Logger log = LoggerFactory.getLogger(ErrorBookAndCollectServiceImpl.class);

    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private ErrorBookMapper errorBookMapper;
    @Autowired
    private CollectMapper collectMapper;
    @Autowired
    private StuQuestionExplainMapper stuQuestionExplainMapper;
    @Autowired
    private QuestionKnowledgeRelMapper questionKnowledgeRelMapper;
    @Autowired
    private KnowledgePointMapper knowledgePointMapper;
    @Resource
    private ErrorBookAnswerRecordMapper errorBookAnswerRecordMapper;
    /**
     * Supplies the num value for each new Collect, StuQuestionExplain and answer-record row, and
     * the shared batch number used in reanswer.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private KnowledgeService knowledgeService;
    @Autowired
    private StuExamService stuExamService;
    @Autowired
    private QuestionService questionService;

    /**
     * Inserts the given entries as they are, without reading the current student. A null or empty
     * list skips the mapper call, so batchInsert never receives an empty batch.
     */
    @Override
    public void addErrorBook(List<ErrorBook> list) {
        log.info("addErrorBook with size={}", CollectionUtils.size(list));
        if (CollectionUtils.isNotEmpty(list)) {
            errorBookMapper.batchInsert(list);
        }
    }

    /**
     * Returns null when no student is logged in, but an empty KnowledgeResp when the student has
     * no id, so callers must tell the two cases apart. The top-level count and the tree are both
     * built from the rows left after questions with empty explanations are removed.
     */
    @Override
    public KnowledgeResp queryErrorBookList() {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("queryErrorBookList userInfo is null");
            return null;
        }

        if (userInfo.getId() == null) {
            return new KnowledgeResp();
        }

        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("queryErrorBookList get bizId: {}, userId: {}", bizId, userId);

        List<ErrorBook> errorBooks = errorBookMapper.queryErrorBookList(bizId, userId);

        //排除解析为空的题
        List<Long> emptyExplanationQIds = questionsMapper.queryEmptyExplanationQuestionIds(bizId);
        if (CollectionUtils.isNotEmpty(emptyExplanationQIds)) {
            // Example: rows for questions 5, 7 and 9, with 7 in the empty-explanation list, leave
            // the rows for 5 and 9. The removal changes the list that the mapper returned.
            List<ErrorBook> emptyExplanationErrorBooks = errorBooks.stream().filter(a -> emptyExplanationQIds.contains(a.getQuestionId())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(emptyExplanationErrorBooks)) {
                errorBooks.removeAll(emptyExplanationErrorBooks);
            }
        }

        KnowledgeResp resp = new KnowledgeResp();

        if (CollectionUtils.isEmpty(errorBooks)) {
            log.info("queryErrorBookList errorBooks is empty");
            return resp;
        }

        // Counts the remaining rows. A question with no knowledge link still counts here, even
        // though no tree node shows it.
        resp.setQuestionCount(errorBooks.size());

        Set<Long> qIds = errorBooks.stream().map(ErrorBook::getQuestionId).collect(Collectors.toSet());
        // Passes a set, so a question that appears in several error-book rows is counted once per
        // knowledge node.
        List<KnowledgeListResp> listResps = this.handleErrorOrCollectList(bizId, qIds);
        resp.setKnowledgeList(listResps);

        return resp;
    }

    /**
     * Builds the practice list of error-book questions as QuestionItem objects, with the
     * description, options and parent material converted from HTML to JSON. When a knowledge
     * number is given, the page object on the request is cleared and the whole error book is
     * loaded. Only questions linked to the ids from getPosterityIds for that point are then kept.
     * Without a logged-in student the method returns null, not an empty list.
     */
    @Override
    public List<QuestionItem> errorForAnswerQuestionList(ErrorQuestionListReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("errorForAnswerQuestionList userInfo is null");
            return null;
        }
        log.info("errorForAnswerQuestionList user: {}, req: {}", userInfo.getId(), JsonUtil.toStr(req));
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        Set<Long> knowledgeQIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(req.getKnowledgeNum())) {
            KnowledgePoint point = knowledgePointMapper.selectByNum(req.getKnowledgeNum());
            if (point == null) {
                return Collections.emptyList();
            }
            Long knowledgeId = point.getId();
            Set<Long> posterityIds = knowledgeService.getPosterityIds(bizId, knowledgeId);
            log.info("errorForAnswerQuestionList posterityIds: {}", posterityIds);
            knowledgeQIds = questionKnowledgeRelMapper.queryQIdByKnowledgeIds(bizId, posterityIds);
            // Cleared so that the mapper query below returns every error-book row. The knowledge
            // filter runs in memory afterwards, and a page limit would cut the candidates short
            // before it runs.
            req.setPageDto(null);
        }

        List<ErrorBook> errorBooks = errorBookMapper.queryErrorForAnswerQuestionList(bizId, userId, req.getPageDto());
        if (CollectionUtils.isEmpty(errorBooks)) {
            return Collections.emptyList();
        }
        // A set, so a question listed in several rows is loaded once.
        Set<Long> questionIds = errorBooks.stream().map(ErrorBook::getQuestionId).collect(Collectors.toSet());
        List<Questions> questionsList = questionsMapper.queryQusListByIds(questionIds);
        // Drops every question whose teacher explanation contains the placeholder phrase, so those
        // questions never reach the result; a question with no explanation is kept.
        questionsList = questionsList.stream().filter(a -> !StringUtils.contains(a.getHtmlExplanation(), "请认真听讲")).collect(Collectors.toList());
        List<Long> parentIds = questionsList.stream().map(Questions::getParentId).collect(Collectors.toList());
        // Parent questions are fetched in one query, so each sub-question's material can be looked
        // up without a query per item.
        List<Questions> parentQuestions = questionsMapper.queryQusListByIds(parentIds);
        // Keyed by parent id so a sub-question can show its parent's material; on a duplicate id
        // the later entry wins, and a parent without material maps to an empty string.
        Map<Long, String> parentId2MaterialHtmlMap = parentQuestions.stream().collect(Collectors.toMap(Questions::getId, a -> StringUtils.defaultString(a.getHtmlMaterial()), (k1, k2) -> k2));
        List<QuestionItem> result = Lists.newArrayList();
        for (Questions item : questionsList) {
            QuestionItem questionItem = new QuestionItem();
            // copyProperties fills fields with matching names from the question. The description
            // and option JSON fields are then set explicitly, and the material is set only when
            // the parent has some.
            BeanUtils.copyProperties(item, questionItem);
            questionItem.setDescriptionJsonStr(HtmlToJson.parse(item.getHtmlDescription()));
            questionItem.setOptionsJsonStr(adaptOptionStr(item.getHtmlOptions()));

            // A missing or blank parent material leaves the material field as it was after the
            // property copy.
            if (StringUtils.isNotBlank(parentId2MaterialHtmlMap.get(item.getParentId()))) {
                questionItem.setMaterialJsonStr(HtmlToJson.parse(parentId2MaterialHtmlMap.get(item.getParentId())));
            }

            // Without a knowledge number every question is kept. A knowledge point with no linked
            // questions keeps none.
            if (StringUtils.isNotBlank(req.getKnowledgeNum())) {
                if (knowledgeQIds.contains(item.getId())) {
                    result.add(questionItem);
                }
            } else {
                result.add(questionItem);
            }
        }

        return result;
    }

    /**
     * Parses the stored option JSON into QuestionOptionDto objects, converts each label from HTML
     * to JSON and serialises the list again. If parsing throws IOException or yields no options,
     * the original string is returned unchanged, so malformed or empty option data passes through
     * as stored.
     */
    private String adaptOptionStr(String optionStr) {
        List<QuestionOptionDto> optionList = null;
        try {
            optionList = JacksonUtil.str2List(optionStr, QuestionOptionDto.class);
        } catch (IOException e) {
            log.error("parse json with error", e);
        }
        if (CollectionUtils.isNotEmpty(optionList)) {
            for (QuestionOptionDto dto : optionList) {
                dto.setLabel(HtmlToJson.parse(dto.getLabel()));
            }
            return JacksonUtil.obj2Str(optionList);
        }
        return optionStr;
    }

    /**
     * Builds the knowledge tree for the given questions. For each level-0 point it takes the ids
     * from getPosterityIds plus the point itself, picks the relations whose knowledge id is among
     * them, and counts the distinct question ids. A root with no matching question is left out
     * together with its subtree. Example: questions 1 and 2 linked to child C of root R give R a
     * count of 2 and C a count of 2. A question linked to both R and C is counted once for R.
     */
    private List<KnowledgeListResp> handleErrorOrCollectList(Long bizId, Set<Long> qIds) {
        List<QuestionKnowledgeRel> relList = questionKnowledgeRelMapper.queryByQids(bizId, qIds);
        if (CollectionUtils.isEmpty(relList)) {
            return Collections.emptyList();
        }
        // Loads every knowledge point of the biz; only the level-0 entries are used as roots, and
        // deeper levels are queried per parent.
        List<KnowledgePoint> orgList = knowledgePointMapper.findAll(bizId);
        if (CollectionUtils.isEmpty(orgList)) {
            return Collections.emptyList();
        }
        List<KnowledgePoint> firstLevelList = orgList.stream().filter(a -> a.getLevel() == 0).collect(Collectors.toList());
        List<KnowledgeListResp> knowledgeList = Lists.newArrayList();
        for (KnowledgePoint point : firstLevelList) {
            Long knowledgeId = point.getId();
            Set<Long> posterityIds = knowledgeService.getPosterityIds(bizId, knowledgeId);
            // The root's own id is added so that questions linked directly to the root are counted
            // too.
            posterityIds.add(knowledgeId);

            Set<Long> fQids = Sets.newHashSet();
            List<QuestionKnowledgeRel> filterRelList = relList.stream().filter(a -> posterityIds.contains(a.getAcknowledgeId())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(filterRelList)) {
                fQids = filterRelList.stream().map(QuestionKnowledgeRel::getQuestionId).collect(Collectors.toSet());
            }

            // Only roots that hold at least one question get a node, and only those roots trigger
            // the child query.
            if (CollectionUtils.isNotEmpty(fQids)) {
                KnowledgeListResp listResp = new KnowledgeListResp();
                knowledgeList.add(listResp);
                listResp.setKnowledge(point.getName());
                listResp.setKnowledgeNum(point.getNum());
                listResp.setCount(fQids.size());
                // Children receive the full relList, not filterRelList; each child filters it
                // again by its own subtree ids.
                List<KnowledgeListResp> childResp = this.buildChildKnowledges(bizId, knowledgeId, relList);
                listResp.setChildren(childResp);
            }
        }
        return knowledgeList;
    }

    /**
     * Builds the child nodes of pid recursively, in the same way as the roots. It makes one query
     * for the direct children, then builds a subtree id set and a distinct-question count for each
     * child. Recursion stops at a child whose subtree has no matching question or that has no
     * children of its own, so the depth follows the knowledge tree. Each visited level costs one
     * child query plus one getPosterityIds call per child.
     */
    private List<KnowledgeListResp> buildChildKnowledges(Long bizId, Long pid, List<QuestionKnowledgeRel> relList) {
        List<KnowledgeListResp> childResp = Lists.newArrayList();
        List<KnowledgePoint> childPoint = knowledgePointMapper.queryChildPointByPid(bizId, pid);
        for (KnowledgePoint cPoint : childPoint) {
            Set<Long> cpIds = knowledgeService.getPosterityIds(bizId, cPoint.getId());
            // The child's own id is added so that questions linked directly to it are counted.
            cpIds.add(cPoint.getId());

            Set<Long> fQids = Sets.newHashSet();
            List<QuestionKnowledgeRel> filterRelList = relList.stream().filter(a -> cpIds.contains(a.getAcknowledgeId())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(filterRelList)) {
                fQids = filterRelList.stream().map(QuestionKnowledgeRel::getQuestionId).collect(Collectors.toSet());
            }

            if (CollectionUtils.isNotEmpty(fQids)) {
                KnowledgeListResp cResp = new KnowledgeListResp();
                childResp.add(cResp);
                cResp.setKnowledge(cPoint.getName());
                cResp.setKnowledgeNum(cPoint.getNum());
                cResp.setCount(fQids.size());
                List<KnowledgeListResp> resps = this.buildChildKnowledges(bizId, cPoint.getId(), relList);
                cResp.setChildren(resps);
            }
        }
        return childResp;
    }

    /**
     * Soft-deletes error-book entries by setting isDeleted to 1. A non-empty questionNums list
     * takes priority and is handled in batch; otherwise the single questionNum is used. A request
     * with neither field throws a business error before the student is read. A missing student, an
     * unknown question number or a missing entry ends the call without an error.
     */
    @Override
    public void delErrorBook(ErrorBookDelReq req) {
        log.info("delErrorBook req: {}", req);
        if (StringUtils.isBlank(req.getQuestionNum()) && CollectionUtils.isEmpty(req.getQuestionNums())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "题目编号不能为空");
        }
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("delErrorBook userInfo is null");
            return;
        }

        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("delErrorBook get bizId: {}, userId: {}", bizId, userId);

        if (CollectionUtils.isNotEmpty(req.getQuestionNums())) {//批量移除错题本
            this.batchDelErrorBook(req.getQuestionNums(), bizId, userId);
            return;
        }

        Questions questions = questionsMapper.queryByNum(req.getQuestionNum());
        if (questions == null) {
            log.info("delErrorBook questions is null");
            return;
        }

        // Looks up the student's row for this question; the update below marks it deleted,
        // updating the row in place.
        ErrorBook errorBook = errorBookMapper.queryErrorBookQuestion(bizId, userId, questions.getId());
        if (errorBook == null) {
            log.info("delErrorBook errorBook is null");
            return;
        }
        errorBook.setIsDeleted(1);
        errorBook.setUpdateBy(userId);
        errorBook.setUpdateTime(new Date());
        errorBookMapper.updateById(errorBook);
    }

    /**
     * Looks up each question's error-book row with one query at a time and collects the rows
     * found. Numbers with no matching question or no row are skipped without an error. All
     * collected rows go to batchRemove in one call, and an empty collection skips that call.
     */
    private void batchDelErrorBook(List<String> questionNums, Long bizId, Long userId) {
        List<Questions> questions = questionsMapper.queryByNums(questionNums);
        List<ErrorBook> updateList = Lists.newArrayList();
        for (Questions question : questions) {
            ErrorBook errorBook = errorBookMapper.queryErrorBookQuestion(bizId, userId, question.getId());
            if (errorBook == null) {
                continue;
            }
            errorBook.setUpdateBy(userId);
            errorBook.setUpdateTime(new Date());
            errorBook.setBizId(bizId);
            errorBook.setIsDeleted(1);
            updateList.add(errorBook);
        }

        if (CollectionUtils.isNotEmpty(updateList)) {
            errorBookMapper.batchRemove(updateList);
        }
    }

    /**
     * Works like queryErrorBookList, but for favourites, and without removing questions that have
     * empty explanations. The null and empty-response cases behave the same way.
     */
    @Override
    public KnowledgeResp queryCollectList() {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("queryCollectList userInfo is null");
            return null;
        }
        if (userInfo.getId() == null) {
            return new KnowledgeResp();
        }

        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("queryCollectList get bizId: {}, userId: {}", bizId, userId);

        // The question count below is the number of favourite rows, while each tree node counts
        // distinct question ids.
        List<Collect> collectList = collectMapper.queryCollect(bizId, userId);
        KnowledgeResp resp = new KnowledgeResp();
        if (CollectionUtils.isEmpty(collectList)) {
            log.info("queryCollectList collectList is empty");
            return resp;
        }
        resp.setQuestionCount(collectList.size());

        Set<Long> qIds = collectList.stream().map(Collect::getQuestionId).collect(Collectors.toSet());
        List<KnowledgeListResp> listResps = this.handleErrorOrCollectList(bizId, qIds);
        resp.setKnowledgeList(listResps);

        return resp;
    }

    /**
     * Adds a question to favourites, creating a row on first use and otherwise reviving a
     * soft-deleted row. A row that exists with isDeleted other than 1 throws a business error, so
     * a repeated add is rejected rather than duplicated. A blank question number fails the
     * Preconditions check with IllegalArgumentException.
     */
    @Override
    public void addCollect(CollectAddReq req) {
        log.info("AddCollect req: {}", req);
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getQuestionNum()), "题目num 不能为空");
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("AddCollect userInfo is null");
            return;
        }

        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("AddCollect get bizId: {}, userId: {}", bizId, userId);

        Questions questions = questionsMapper.queryByNum(req.getQuestionNum());
        if (questions == null) {
            log.info("AddCollect questions is null");
            return;
        }
        Long qId = questions.getId();
        Collect collect = collectMapper.queryCollectBy(bizId, userId, qId);
        if (collect == null) {
            collect = new Collect();
            collect.setBizId(bizId);
            // The num comes from idGen; the row is then keyed for lookups by biz, user and
            // question id through queryCollectBy.
            collect.setNum(idGen.getNum());
            collect.setQuestionId(qId);
            collect.setUserId(userId);
            collect.setCreateBy(userId);
            collect.setCreateTime(LocalDateTime.now());
            collect.setUpdateBy(userId);
            collect.setUpdateTime(LocalDateTime.now());
            collect.setIsDeleted(0);
            collectMapper.insert(collect);
        } else {
            Integer isDel = collect.getIsDeleted();
            // Only the value 1 counts as deleted; any other value is treated as already collected.
            if (isDel != 1) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已在收藏列表，不需要重复收藏");
            }
            collect.setIsDeleted(0);
            collect.setUpdateBy(userId);
            collect.setUpdateTime(LocalDateTime.now());
            collectMapper.updateById(collect);
        }
    }

    /**
     * Soft-deletes a favourite by changing isDeleted from 0 to 1. A missing row and a row already
     * marked deleted both throw business errors, so a second removal is reported rather than
     * ignored.
     */
    @Override
    public void delCollect(CollectDelReq req) {
        log.info("delCollect req: {}", req);
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getQuestionNum()), "题目num 不能为空");
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("delCollect userInfo is null");
            return;
        }

        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("delCollect get bizId: {}, userId: {}", bizId, userId);

        Questions questions = questionsMapper.queryByNum(req.getQuestionNum());
        if (questions == null) {
            log.info("delCollect questions is null");
            return;
        }
        Long qId = questions.getId();
        Collect collect = collectMapper.queryCollectBy(bizId, userId, qId);
        if (collect == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前题目不在收藏列表");
        }

        Integer isDel = collect.getIsDeleted();
        // Only 0 counts as active; any other value falls into the already-removed branch.
        if (isDel == 0) {
            collect.setIsDeleted(1);
            collect.setUpdateBy(userId);
            collect.setUpdateTime(LocalDateTime.now());
            collectMapper.updateById(collect);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已移除收藏列表，不需要重复移除");
        }
    }

    /**
     * Lists detail views for the student's error-book questions (type 1) or favourite questions
     * (type 2) under a knowledge point and its subtree. The ids of those questions are intersected
     * with the question ids linked to the point, then passed to StuExamService for rendering. Any
     * other type leaves the id list empty and returns an empty list.
     */
    @Override
    public List<QuestionDetailRsp> queryErrorOrCollectQuestionDetail(QuestionDetailReq req) {
        log.info("queryErrorOrCollectQuestionDetail req: {}", req);
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getKnowledgeNum()), "知识点num不能为空");
        Preconditions.checkArgument(req.getType() != null, "类型不能为空");
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            return Collections.emptyList();
        }
        //获取知识点下的所有的questionId
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("queryErrorOrCollectQuestionDetail get bizId: {}, userId: {}", bizId, userId);

        // An unknown knowledge number gives an empty list.
        KnowledgePoint point = knowledgePointMapper.selectByNum(req.getKnowledgeNum());
        if (point == null) {
            return Collections.emptyList();
        }
        Long pointId = point.getId();
        Set<Long> posterityIds = knowledgeService.getPosterityIds(bizId, pointId);
        // The point itself is added so that questions linked directly to it are included.
        posterityIds.add(pointId);
        Set<Long> knowledgeQIds = questionKnowledgeRelMapper.queryQIdByKnowledgeIds(bizId, posterityIds);

        List<Long> questionIds = Lists.newArrayList();
        if (req.getType() == 1) { //错题本
            List<ErrorBook> errorBooks = errorBookMapper.queryErrorBookList(bizId, userId);
            Set<Long> qIds = errorBooks.stream().map(ErrorBook::getQuestionId).collect(Collectors.toSet());
            // retainAll keeps only the ids present in both sets. Example: an error book with {1,
            // 2, 3} and point questions {2, 3, 4} gives {2, 3}.
            qIds.retainAll(knowledgeQIds);
            questionIds.addAll(qIds);
        }
        if (req.getType() == 2) { //收藏列表
            List<Collect> collectList = collectMapper.queryCollect(bizId, userId);
            Set<Long> qIds = collectList.stream().map(Collect::getQuestionId).collect(Collectors.toSet());
            qIds.retainAll(knowledgeQIds);
            questionIds.addAll(qIds);
        }

        if (CollectionUtils.isEmpty(questionIds)) {
            return Collections.emptyList();
        }

        // The ids handed over come from a HashSet, so their order does not follow the order of the
        // stored rows.
        return stuExamService.queryQuestionDetailByQuestionId(bizId, null, userId, questionIds, null);
    }

    /**
     * Stores the student's own explanation and picture URLs for a question, either inserting a new
     * row or updating the existing one for that biz, user and question. An existing row gets the
     * new text and URLs. Its isDeleted is reset to 0, so a previously deleted explanation becomes
     * visible again.
     */
    @Override
    public void modQuestionExplanation(QuestionExplanationModReq req) {
        log.info("modQuestionExplanation req: {}", req);
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getQuestionNum()), "题目num 不能为空");
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("modQuestionExplanation userInfo is null");
            return;
        }

        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("modQuestionExplanation get bizId: {}, userId: {}", bizId, userId);

        Questions questions = questionsMapper.queryByNum(req.getQuestionNum());
        if (questions == null) {
            log.info("modQuestionExplanation questions is null");
            return;
        }
        Long qId = questions.getId();
        StuQuestionExplain questionExplain = stuQuestionExplainMapper.queryStuExplain(bizId, userId, qId);
        if (questionExplain == null) {
            questionExplain = new StuQuestionExplain();
            questionExplain.setBizId(bizId);
            // New rows get a fresh num from idGen. Later calls find the row through
            // queryStuExplain by biz, user and question id.
            questionExplain.setNum(idGen.getNum());
            questionExplain.setQuestionId(qId);
            questionExplain.setUserId(userId);
            questionExplain.setExplainStr(req.getStuExplanation());
            questionExplain.setUrls(req.getPicUrls());
            questionExplain.setCreateBy(userId);
            questionExplain.setCreateTime(LocalDateTime.now());
            questionExplain.setUpdateBy(userId);
            questionExplain.setUpdateTime(LocalDateTime.now());
            questionExplain.setIsDeleted(0);
            stuQuestionExplainMapper.insert(questionExplain);
        } else {
            questionExplain.setExplainStr(req.getStuExplanation());
            questionExplain.setUrls(req.getPicUrls());
            questionExplain.setUpdateBy(userId);
            questionExplain.setUpdateTime(LocalDateTime.now());
            questionExplain.setIsDeleted(0);
            stuQuestionExplainMapper.updateById(questionExplain);
        }
    }

    /**
     * Grades a batch of re-answered error-book questions and records each graded answer under one
     * shared batch number from idGen, so the attempt can be fetched later by that number. Blank
     * answers are skipped before counting. An answer with an unknown question number counts in
     * answerCount, but in neither rightCount nor errorCount, and gets no record. Example: four
     * items with one blank, one unknown number, one match and one mismatch give total 4, answered
     * 3, right 1, error 1.
     */
    @Override
    public ErrorBookReanswerResp reanswer(ErrorBookReanswerReq req) {
        req.validate();
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户未登录");
        }
        log.info("reanswer user: {}, req: {}", userInfo.getId(), JsonUtil.toStr(req));
        List<ErrorBookAnswerRecord> insertList = new ArrayList<>();
        List<AnswerQuestionItem> answerList = req.getAnswerList();
        List<String> questionNums = answerList.stream().map(AnswerQuestionItem::getNum).collect(Collectors.toList());
        List<Questions> questionsList = this.questionsMapper.queryByNums(questionNums);
        // Keys the questions by number. Because toMap is given no merge function, the numbers must
        // be distinct, or it throws IllegalStateException.
        Map<String, Questions> questionNum2QuestionMap = questionsList.stream().collect(Collectors.toMap(Questions::getNum, Functions.identity()));
        String batchNo = idGen.getNum();
        // One timestamp for the whole batch, so every record of this attempt carries the same
        // create and update time.
        LocalDateTime now = LocalDateTime.now();
        ErrorBookReanswerResp errorBookReanswerResp = new ErrorBookReanswerResp();
        // The total counts every submitted item, including blank and unmatched ones.
        errorBookReanswerResp.setTotalCount(req.getAnswerList().size());
        Integer answerCount = 0;
        Integer rightCount = 0;
        Integer errorCount = 0;
        Set<String> rightQuestionNums = Sets.newHashSet();
        for (AnswerQuestionItem answerQuestionItem : req.getAnswerList()) {
            if (StringUtils.isBlank(answerQuestionItem.getAnswer())) {
                continue;
            }
            answerCount++;
            ErrorBookAnswerRecord insertItem = new ErrorBookAnswerRecord();
            Questions question = questionNum2QuestionMap.get(answerQuestionItem.getNum());
            if (question == null) {
                log.info("reanswer question has not found :{}", answerQuestionItem.getNum());
                continue;
            }
            insertItem.setNum(idGen.getNum());
            insertItem.setBizId(userInfo.getBizId());
            insertItem.setQuestionId(question.getId());
            insertItem.setBatchNum(batchNo);
            insertItem.setAnswer(Optional.ofNullable(answerQuestionItem.getAnswer()).orElse(""));
            insertItem.setRightAnswer(question.getAnswer());
            // Correctness is an exact string match against the stored answer. A null stored answer
            // counts as wrong.
            if (answerQuestionItem.getAnswer().equals(question.getAnswer())) {
                insertItem.setAnswerIsRight(1);
                rightCount++;
                // Only correct answers are returned by number, so the caller can tell which
                // questions were answered right in this batch.
                rightQuestionNums.add(question.getNum());
            } else {
                errorCount++;
                insertItem.setAnswerIsRight(0);
            }
            insertItem.setUserId(userInfo.getId());
            insertItem.setCreateTime(now);
            insertItem.setUpdateBy(userInfo.getId());
            insertItem.setUpdateTime(now);
            insertItem.setIsDeleted(0);
            insertList.add(insertItem);
        }

        // All records are written in one batch insert after the loop; an attempt where nothing was
        // graded writes nothing but still returns the counts.
        if (CollectionUtils.isNotEmpty(insertList)) {
            errorBookAnswerRecordMapper.batchInsert(insertList);
        }
        errorBookReanswerResp.setAnswerCount(answerCount);
        errorBookReanswerResp.setRightCount(rightCount);
        errorBookReanswerResp.setErrorCount(errorCount);
        errorBookReanswerResp.setRightQuestionNums(rightQuestionNums);
        return errorBookReanswerResp;
    }

    /**
     * Returns a page of the student's answer-error summaries from the re-answer records, copying
     * each DTO into the response type by matching property names. The total count is queried
     * first, and a count of zero returns an empty list without running the page query.
     */
    @Override
    public List<AnswerErrorRecordRsp> answerErrorRecord(ErrorQuestionListReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户未登录");
        }
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("answerErrorRecord user: {}, req: {}", userId, JsonUtil.toStr(req));
        //查询易错次数
        Integer count = errorBookAnswerRecordMapper.queryAnswerErrorRecordCountByUserId(bizId, userId);
        if(count == 0){
            return Collections.emptyList();
        }
        //根据userId查询易错次数的集合
        List<AnswerErrorRecordDto> answerErrorRecordDtos = errorBookAnswerRecordMapper.queryAnswerErrorRecordByUserId(bizId, userId, req.getPageDto());
        List<AnswerErrorRecordRsp> answerErrorRecordRspList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(answerErrorRecordDtos)) {
            for (AnswerErrorRecordDto answerErrorRecordDto : answerErrorRecordDtos) {
                AnswerErrorRecordRsp answerErrorRecordRsp = new AnswerErrorRecordRsp();
                BeanUtils.copyProperties(answerErrorRecordDto, answerErrorRecordRsp);
                answerErrorRecordRspList.add(answerErrorRecordRsp);
            }
        }
        // When a page object is given, its count is set to the total from the first query, so the
        // caller can page through the results.
        if(req.getPageDto() != null){
            req.getPageDto().setCount(count);
        }
        return answerErrorRecordRspList;
    }

    /**
     * Shows the questions behind the number in req, each with the student's recorded answer and a
     * favourite flag. Records are read by biz and number and then filtered to the current user, so
     * a number that belongs to another student yields an empty list. Question views come from
     * QuestionService with exam mode off. Each view is matched to its record through the question
     * number and then the question id.
     */
    @Override
    public List<QuestionDetailRsp> questionDetailByAnswerRecordNum(NumReq req) {
        req.validateParams();
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户未登录");
        }
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("questionDetailByAnswerRecordNum user: {}, req: {}", userId, JsonUtil.toStr(req));
        List<ErrorBookAnswerRecord> errorBookAnswerRecords = this.errorBookAnswerRecordMapper.queryListByNum(userInfo.getBizId(), req.getNum());
        if (errorBookAnswerRecords != null) {
            // Keeps only the caller's own rows; a null result from the mapper stays null and is
            // handled by the empty check below.
            errorBookAnswerRecords = errorBookAnswerRecords.stream()
                .filter(r -> Objects.equals(userId, r.getUserId()))
                .collect(Collectors.toList());
        }
        if(CollectionUtils.isEmpty(errorBookAnswerRecords)){
            return Collections.emptyList();
        }
        List<Long> questionIds = errorBookAnswerRecords.stream().map(ErrorBookAnswerRecord::getQuestionId).collect(Collectors.toList());
        // If the records hold the same question twice, the later record wins, so its answer is the
        // one shown.
        Map<Long, ErrorBookAnswerRecord> questionId2ErrorBookAnswerRecord = errorBookAnswerRecords.stream().collect(Collectors.toMap(ErrorBookAnswerRecord::getQuestionId, Functions.identity(), (k1, k2) -> k2));
        QuestionEsQuery esQuery = new QuestionEsQuery();
        esQuery.setQuestionsIds(questionIds);
        esQuery.setExamMode(false);
        List<QuestionDetailRsp> respList = Lists.newArrayList();
        List<QuestionView> questionViewList = questionService.buildQuestionView(bizId, esQuery);
        List<String> questionNums = questionViewList.stream().map(QuestionView::getNum).collect(Collectors.toList());
        // Views carry question numbers and records carry question ids, so this map connects the
        // two for each view.
        Map<String, Long> questionNum2QuestionId = questionsMapper.queryIdsByNums(questionNums);
        List<Collect> collectList = collectMapper.queryCollect(bizId, userId);
        // Favourites are loaded once for all views and checked with contains, which scans the list
        // for each view.
        List<Long> collectQuestionIds = collectList.stream().map(Collect :: getQuestionId).collect(Collectors.toList());
        for(QuestionView questionView : questionViewList) {
            QuestionDetailRsp resp = new QuestionDetailRsp();
            QuestionViewDetail viewDetail = stuExamService.buildQuestionViewDetail(questionView);
            ErrorBookAnswerRecord errorBookAnswerRecordItem = questionId2ErrorBookAnswerRecord.get(questionNum2QuestionId.get(viewDetail.getNum()));
            // 1 marks a question that is currently in the student's favourites, 0 any other
            // question.
            resp.setIsCollect(collectQuestionIds.contains(questionNum2QuestionId.get(viewDetail.getNum())) ?  1 : 0);
            resp.setUserAnswer(errorBookAnswerRecordItem.getAnswer());
            resp.setQuestionNum(viewDetail.getNum());
            resp.setQuestionViewDetail(viewDetail);
            respList.add(resp);
        }
        return respList;
    }

}
