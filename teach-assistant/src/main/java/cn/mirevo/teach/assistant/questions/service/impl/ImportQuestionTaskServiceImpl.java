/*
 * Stages imported questions as detail rows under a task, shows each row next to its closest
 * existing question, and then applies one decision per row: ignore it, add it as a new question,
 * or overwrite the similar existing question with it. addTaskDetail writes the task and its
 * details in one transaction and returns the task num. queryDetail and opDetail take that num
 * back. queryDetail parses each row's stored question JSON and resolves source exams and knowledge
 * point names in bulk. opDetail picks the rows and groups them by op type, and doOp applies each
 * group, writing haveDeal, opType and finalQuestionNum back onto the rows.
 */
package cn.mirevo.teach.assistant.questions.service.impl;

import cn.mirevo.teach.assistant.dao.dto.ImportQuestionStatisticDto;
import cn.mirevo.teach.assistant.dao.dto.ImportQuestionTaskDetailQuery;
import cn.mirevo.teach.assistant.dao.dto.KnowQueryParams;
import cn.mirevo.teach.assistant.dao.entity.ImportQuestionTask;
import cn.mirevo.teach.assistant.dao.entity.ImportQuestionTaskDetail;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.mapper.ImportQuestionTaskDetailMapper;
import cn.mirevo.teach.assistant.dao.mapper.ImportQuestionTaskMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.enums.ImportQuestionOpType;
import cn.mirevo.teach.assistant.enums.SourceTypeEnum;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionDto;
import cn.mirevo.teach.assistant.questions.dto.ImportQuestionOpPair;
import cn.mirevo.teach.assistant.questions.dto.QuestionItemDto;
import cn.mirevo.teach.assistant.questions.req.ImportQuestionTaskAddReq;
import cn.mirevo.teach.assistant.questions.req.ImportQuestionTaskDetailOpReq;
import cn.mirevo.teach.assistant.questions.req.ImportTaskDetailReq;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.resp.ImportTaskDetailCompareDto;
import cn.mirevo.teach.assistant.questions.resp.ImportTaskDetailResp;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.service.ImportQuestionTaskService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.JacksonUtils;
import cn.mirevo.teach.common.utils.LocalDateTimeUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service; every collaborator is a field-injected mapper or service, so the class keeps no
 * state of its own between calls.
 */
@Service
public class ImportQuestionTaskServiceImpl implements ImportQuestionTaskService {

    private static final Logger log = LoggerFactory.getLogger(ImportQuestionTaskServiceImpl.class);

    @Autowired
    private ImportQuestionTaskMapper importQuestionTaskMapper;

    @Autowired
    private ImportQuestionTaskDetailMapper importQuestionTaskDetailMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private QuestionService questionService;

    @Autowired
    private QuestionSourceMapper questionSourceMapper;

    @Autowired
    private KnowledgePointMapper knowledgePointMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String addTaskDetail(ImportQuestionTaskAddReq req) {
        // Fails through validate before anything is written, so an invalid request inserts neither
        // the task nor any detail.
        req.validate();
        Long bizId = req.getBizId();
        Long operatorId = req.getOperatorId();
        ImportQuestionTask importQuestionTask = new ImportQuestionTask();
        importQuestionTask.setNum(idGen.getNum());
        importQuestionTask.setBizId(bizId);
        importQuestionTask.setCreateBy(operatorId);
        importQuestionTask.setCreateTime(LocalDateTime.now());
        importQuestionTaskMapper.insert(importQuestionTask);

        // Relies on insert having filled in the generated key on the entity; the details below
        // need that id as their task id.
        Long taskId = importQuestionTask.getId();
        // Mutates the request's own detail objects: each gets the task id, its own generated num
        // and the task's bizId before insertion.
        for (ImportQuestionTaskDetail detail : req.getDetails()) {
            detail.setTaskId(taskId);
            detail.setNum(idGen.getNum());
            detail.setBizId(bizId);
        }
        // insert details in batches of 50
        List<List<ImportQuestionTaskDetail>> partitionList = Lists.partition(req.getDetails(), 50);
        // Lists.partition splits 120 details into batches of 50, 50 and 20, and an empty list into
        // no batches; because the method rolls back on any Exception, a failing batch also undoes
        // the task row and earlier batches.
        for (List<ImportQuestionTaskDetail> subList : partitionList) {
            importQuestionTaskDetailMapper.batchInsert(subList);
        }
        // Returns the generated num rather than the database id; queryDetail and opDetail look the
        // task up by this num.
        return importQuestionTask.getNum();
    }

    @Override
    public ImportTaskDetailResp queryDetail(ImportTaskDetailReq req) {
        log.info("queryDetail with req={}", req);
        req.validate();
        // An unknown task num makes checkArgument throw IllegalArgumentException with the message
        // given.
        ImportQuestionTask importQuestionTask = importQuestionTaskMapper.queryByNum(req.getTaskNum());
        Preconditions.checkArgument(Objects.nonNull(importQuestionTask), "taskNum不存在");
        Long bizId = importQuestionTask.getBizId();
        ImportQuestionTaskDetailQuery query = new ImportQuestionTaskDetailQuery();
        query.setTaskId(importQuestionTask.getId());
        query.setMinSimilarity(req.getMinSimilarity());
        query.setHaveDeal(req.getHaveDeal());
        query.setPageDto(req.getPageDto());
        List<ImportQuestionTaskDetail> taskDetailList = importQuestionTaskDetailMapper.queryList(query);
        // Paging is optional. When a pageDto is sent, the same object passed to queryList is
        // filled with this page's row count and the filtered total, so the caller reads both from
        // its own request.
        if (Objects.nonNull(req.getPageDto())) {
            req.getPageDto().setCurPageCount(CollectionUtils.size(taskDetailList));
            req.getPageDto().setCount(importQuestionTaskDetailMapper.countList(query));
        }
        // Only rows that have a similar question contribute, and blank nums are dropped so they
        // are never sent to the question lookup.
        List<String> questionNums = taskDetailList.stream().map(ImportQuestionTaskDetail::getSimilarityQuestionNum).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        QuestionEsQuery questionEsQuery = new QuestionEsQuery();
        questionEsQuery.setQuestionsNums(questionNums);
        questionEsQuery.setExamMode(true);
        List<QuestionView> questionViews = questionService.buildQuestionView(importQuestionTask.getBizId(), questionEsQuery);
        // Collectors.toMap throws IllegalStateException if two returned views share a num.
        Map<String,QuestionView> questionNum2View = questionViews.stream().collect(Collectors.toMap(QuestionView::getNum,a->a));

        // This first parse pass exists only to gather source exam and knowledge nums for the bulk
        // lookups; rows whose JSON fails to parse are silently left out here.
        List<QuestionDto> questionDtos = taskDetailList.stream().map(ImportQuestionTaskDetail::getQuestionJson).map(a -> {
            try {
                return JacksonUtil.str2Obj(a, QuestionDto.class);
            } catch (IOException e) {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());

        Set<String> sourceExamNums = Sets.newHashSet();
        Set<String> knowledgeNums = Sets.newHashSet();
        for (QuestionDto questionDto : questionDtos) {
            sourceExamNums.add(questionDto.getSourceExamNum());
            for (QuestionItemDto questionItemDto : questionDto.getQuestionList()) {
                if (CollectionUtils.isNotEmpty(questionItemDto.getAcknowledgeNums())) {
                    knowledgeNums.addAll(questionItemDto.getAcknowledgeNums());
                }
            }
        }
        // Source exams and knowledge points are fetched once for the whole page instead of once
        // per row; the knowledge lookup is scoped to the task's bizId.
        List<QuestionSource> questionSourceList = questionSourceMapper.queryByNums(sourceExamNums);
        Map<String, QuestionSource> sourceExamNum2Entity = questionSourceList.stream().collect(Collectors.toMap(QuestionSource::getNum, Function.identity()));

        KnowQueryParams knowQueryParams = new KnowQueryParams();
        knowQueryParams.setBizId(bizId);
        knowQueryParams.setNums(knowledgeNums);
        // Maps knowledge num to name; a duplicate num among the returned points would make toMap
        // throw.
        Map<String, String> knowledgeNum2Name = knowledgePointMapper.selectByParams(knowQueryParams).stream().collect(Collectors.toMap(KnowledgePoint::getNum, KnowledgePoint::getName));
        ImportTaskDetailResp resp = new ImportTaskDetailResp();
        List<ImportTaskDetailCompareDto> result = Lists.newArrayList();
        // The row JSON is parsed a second time here, and a failure is logged and the row skipped.
        // With 20 rows on a page and 2 unparsable ones, details holds 18 entries while
        // curPageCount stays 20.
        for (ImportQuestionTaskDetail taskDetail : taskDetailList) {
            ImportTaskDetailCompareDto dto = new ImportTaskDetailCompareDto();
            dto.setSeq(taskDetail.getSeq());
            QuestionDto questionDto = null;
            try {
                questionDto = JacksonUtil.str2Obj(taskDetail.getQuestionJson(), QuestionDto.class);
            } catch (IOException e) {
                log.error("parse from json to obj with error", e);
                continue;
            }
            QuestionView importQuestion = questionDto2QuestionView(questionDto, knowledgeNum2Name, sourceExamNum2Entity);
            dto.setImportQuestion(importQuestion);
            // Left null when the row has no similar question num or no view came back for it.
            QuestionView questionView = questionNum2View.get(taskDetail.getSimilarityQuestionNum());
            dto.setExistQuestion(questionView);
            // A missing similarity is reported as 0.0 rather than null.
            dto.setSimilarity(Objects.nonNull(taskDetail.getSimilarity()) ? taskDetail.getSimilarity().doubleValue() : 0.0d);
            dto.setNum(taskDetail.getNum());
            dto.setCreateTime(LocalDateTimeUtils.convertDate(taskDetail.getCreateTime()));
            dto.setUpdateTime(LocalDateTimeUtils.convertDate(taskDetail.getUpdateTime()));
            dto.setHaveDeal(taskDetail.getHaveDeal());
            dto.setOpType(taskDetail.getOpType());
            result.add(dto);
        }
        // These counts cover the whole task and ignore the similarity, haveDeal and paging filters
        // applied to details.
        ImportQuestionStatisticDto importQuestionStatisticDto = importQuestionTaskDetailMapper.statisticCount(importQuestionTask.getId());

        resp.setDetails(result);
        resp.setNotDealCount(importQuestionStatisticDto.getNotDealCount());
        resp.setIgnoreCount(importQuestionStatisticDto.getIgnoreCount());
        resp.setAddCount(importQuestionStatisticDto.getAddCount());
        resp.setUpdateCount(importQuestionStatisticDto.getUpdateCount());
        return resp;
    }

    /**
     * Builds a display view from an imported question. Item seq is 1-based in list order. Per-item
     * knowledge names drop unknown or blank names and repeats. The question level gets the
     * distinct union of item nums: items with [a, b] and [b, c] give [a, b, c], and only names
     * that resolve are listed.
     */
    private QuestionView questionDto2QuestionView(QuestionDto questionDto,Map<String, String> knowledgeNum2Name,Map<String, QuestionSource> sourceExamNum2Entity) {
        QuestionView importQuestion = new QuestionView();
        importQuestion.setMaterial(questionDto.getMaterial());
        importQuestion.setType(questionDto.getType());
        List<String> knowledgeNumList = Lists.newArrayList();
        List<QuestionItem> questionItemList = Lists.newArrayList();
        for (int i = 0; i < questionDto.getQuestionList().size(); i++) {
            QuestionItemDto questionItemDto = questionDto.getQuestionList().get(i);
            if (CollectionUtils.isNotEmpty(questionItemDto.getAcknowledgeNums())) {
                knowledgeNumList.addAll(questionItemDto.getAcknowledgeNums());
            }
            ExamQuestionDto questionItem = new ExamQuestionDto();
            questionItem.setAnswer(questionItemDto.getAnswer());
            // emptyIfNull lets an item with no knowledge nums produce an empty name list instead
            // of failing.
            List<String> knowledgeNames = CollectionUtils.emptyIfNull(questionItemDto.getAcknowledgeNums()).stream().map(a -> knowledgeNum2Name.getOrDefault(a, "")).filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
            questionItem.setAcknowledges(knowledgeNames);
            questionItem.setAcknowledgeNums(questionItemDto.getAcknowledgeNums());
            // Items take the type of the parent question, not a type of their own.
            questionItem.setType(questionDto.getType());
            questionItem.setDescription(questionItemDto.getDescription());
            questionItem.setExplanation(questionItemDto.getExplanation());
            questionItem.setExplanationVideoUrl(questionItemDto.getExplanationVideoUrl());
            questionItem.setOptions(questionItemDto.getOptions());
            questionItem.setSeq(i + 1);
            questionItemList.add(questionItem);
        }
        knowledgeNumList = knowledgeNumList.stream().distinct().collect(Collectors.toList());
        List<String> knowledgeNames = knowledgeNumList.stream().map(a -> knowledgeNum2Name.getOrDefault(a, "")).filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
        importQuestion.setAcknowledges(knowledgeNames);
        importQuestion.setAcknowledgeNums(knowledgeNumList);
        importQuestion.setQuestions(questionItemList);
        // If the source exam is unknown, the view gets an empty name and description and a null
        // source type.
        QuestionSource questionSource = sourceExamNum2Entity.get(questionDto.getSourceExamNum());
        importQuestion.setSourceExamName(Objects.nonNull(questionSource) ? questionSource.getSourceName() : "");
        importQuestion.setSourceTypeDesc(Objects.nonNull(questionSource) ? SourceTypeEnum.get(questionSource.getSourceType()).getDesc() : "");
        importQuestion.setSourceType(Objects.nonNull(questionSource) ? questionSource.getSourceType() : null);
        return importQuestion;
    }


    @Override
    public void opDetail(ImportQuestionTaskDetailOpReq req) {
        log.info("ImportQuestionTaskDetailOpReq with req={}", req);
        req.validate();
        Long bizId = req.getBizId();
        Long operatorId = req.getOperatorId();
        Map<Integer, List<ImportQuestionTaskDetail>> opType2Details = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(req.getOpList())) {
            List<String> nums = req.getOpList().stream().map(ImportQuestionOpPair::getNum).collect(Collectors.toList());
            List<ImportQuestionTaskDetail> taskDetailList = importQuestionTaskDetailMapper.queryByNums(nums);
            Map<String, ImportQuestionTaskDetail> num2Detail = taskDetailList.stream().collect(Collectors.toMap(ImportQuestionTaskDetail::getNum, a -> a));
            // All listed nums must exist, or nothing is processed at all and
            // IllegalArgumentException is thrown.
            Preconditions.checkArgument(num2Detail.keySet().containsAll(nums), "num不存在");
            // Groups detail rows by op type, keeping the order of the request; a num listed twice
            // appears twice in its group.
            opType2Details = req.getOpList().stream().collect(Collectors.groupingBy(ImportQuestionOpPair::getOpType, Collectors.mapping(a -> num2Detail.get(a.getNum()), Collectors.toList())));
        } else {
            ImportQuestionTask importQuestionTask = importQuestionTaskMapper.queryByNum(req.getTaskNum());
            Preconditions.checkArgument(Objects.nonNull(importQuestionTask), "taskNum不存在");
            ImportQuestionTaskDetailQuery importQuestionTaskDetailQuery = new ImportQuestionTaskDetailQuery();
            importQuestionTaskDetailQuery.setTaskId(importQuestionTask.getId());
            // Limits the bulk mode to rows still marked haveDeal 0; rows already handled are never
            // processed again here.
            importQuestionTaskDetailQuery.setHaveDeal(0);
            List<ImportQuestionTaskDetail> taskDetailList = importQuestionTaskDetailMapper.queryList(importQuestionTaskDetailQuery);
            opType2Details.put(req.getOpType(), taskDetailList);
        }
        doOp(opType2Details, operatorId, bizId);
    }

    /**
     * Handles each op type group on its own. IGNORE is one bulk update, while ADD and UPDATE go
     * row by row so that one failing row does not stop the rest.
     */
    private void doOp(Map<Integer, List<ImportQuestionTaskDetail>> opType2Details, Long operatorId, Long bizId) {
        opType2Details.forEach((opType, details) -> {
            // An empty group, such as a task with no unhandled rows in bulk mode, is only logged.
            if (CollectionUtils.isEmpty(details)) {
                log.warn("details is empty");
                return;
            }
            switch (ImportQuestionOpType.getByType(opType)) {
                case IGNORE:
                    List<Long> ids = details.stream().map(ImportQuestionTaskDetail::getId).collect(Collectors.toList());
                    // Marks the rows dealt with and records the op type; no question is created or
                    // changed.
                    importQuestionTaskDetailMapper.updateOpTypeAndDeal(ids, opType, 1);
                    log.info("ignore import question success, ids={}",ids);
                    break;
                case ADD:
                    // A row is marked dealt with and given the new question's num only after
                    // addQuestion returns. A parse or add failure is logged and leaves that row as
                    // it was, so a later bulk call with haveDeal 0 picks it up again.
                    for (ImportQuestionTaskDetail taskDetail : details) {
                        QuestionDto questionDto = null;
                        try {
                            questionDto = JacksonUtils.getInstance().readValue(taskDetail.getQuestionJson(), QuestionDto.class);
                            String questionNum = questionService.addQuestion(questionDto);
                            taskDetail.setFinalQuestionNum(questionNum);
                            taskDetail.setHaveDeal(1);
                            taskDetail.setOpType(opType);
                            taskDetail.setUpdateBy(operatorId);
                            taskDetail.setUpdateTime(LocalDateTime.now());
                            importQuestionTaskDetailMapper.updateById(taskDetail);
                            log.info("update question success with num={}", taskDetail.getNum());
                        } catch (Exception e) {
                            log.error("addQuestion with error, questionDto={}", taskDetail.getQuestionJson(), e);
                        }
                    }
                    break;
                case UPDATE:
                    // Collects the similar question nums first so that all target questions are
                    // loaded in one buildQuestionView call.
                    List<String> questionNums = Lists.newArrayList();
                    for (ImportQuestionTaskDetail taskDetail : details) {
                        if (StringUtils.isNotBlank(taskDetail.getSimilarityQuestionNum())) {
                            questionNums.add(taskDetail.getSimilarityQuestionNum());
                        }
                    }
                    QuestionEsQuery questionEsQuery = new QuestionEsQuery();
                    questionEsQuery.setQuestionsNums(questionNums);
                    questionEsQuery.setExamMode(true);
                    List<QuestionView> questionViews = questionService.buildQuestionView(bizId, questionEsQuery);
                    Map<String,QuestionView> questionNum2View = questionViews.stream().collect(Collectors.toMap(QuestionView::getNum,a->a));

                    List<String> nums = Lists.newArrayList();
                    for (ImportQuestionTaskDetail taskDetail : details) {
                        QuestionView questionView = questionNum2View.get(taskDetail.getSimilarityQuestionNum());
                        // Rows without a similar question, or whose question did not load, are
                        // skipped and stay unhandled.
                        if (Objects.isNull(questionView)) {
                            log.warn("questionView not exists, num={}", taskDetail.getSimilarityQuestionNum());
                            continue;
                        }
                        QuestionDto questionDto = null;
                        try {
                            questionDto = JacksonUtils.getInstance().readValue(taskDetail.getQuestionJson(), QuestionDto.class);
                            QuestionDto editQuestionDto = new QuestionDto();
                            List<QuestionItemDto> questionItemDtoList = Lists.newArrayList();
                            // Pairs imported and existing items by index: each imported item keeps
                            // its own content but takes the existing item's num and answer. An
                            // imported question with 3 items against an existing one with 2 makes
                            // get(2) throw, and the catch below skips that row. Existing items
                            // beyond the imported count are left out of the edit.
                            for (int i = 0; i < questionDto.getQuestionList().size(); i++) {
                                QuestionItem question = questionView.getQuestions().get(i);
                                QuestionItemDto questionItemDto = questionDto.getQuestionList().get(i);
                                questionItemDto.setNum(question.getNum());
                                questionItemDto.setAnswer(question.getAnswer());
                                questionItemDtoList.add(questionItemDto);
                            }
                            editQuestionDto.setQuestionList(questionItemDtoList);
                            // Type and source exam are kept from the existing question, while the
                            // material comes from the import.
                            editQuestionDto.setType(questionView.getType());
                            editQuestionDto.setNum(taskDetail.getSimilarityQuestionNum());
                            editQuestionDto.setMaterial(questionDto.getMaterial());
                            editQuestionDto.setSourceExamNum(questionView.getSourceExamNum());
                            questionService.editQuestion(editQuestionDto);
                            taskDetail.setHaveDeal(1);
                            taskDetail.setOpType(opType);
                            taskDetail.setUpdateBy(operatorId);
                            taskDetail.setUpdateTime(LocalDateTime.now());
                            // The final question num is the existing question's num, because the
                            // edit overwrites that question and creates no new one.
                            taskDetail.setFinalQuestionNum(questionView.getNum());
                            importQuestionTaskDetailMapper.updateById(taskDetail);
                            nums.add(taskDetail.getNum());
                        } catch (Exception e) {
                            log.error("updateQuestion with error, questionDto={}", taskDetail.getQuestionJson(), e);
                        }
                    }
                    // Lists only the rows that were actually updated, not the skipped or failed
                    // ones.
                    log.info("update import question success, nums={}",nums);
                    break;
                default:
                    break;
            }
        });
    }
}
