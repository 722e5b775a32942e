/*
 * Manages exam papers for the current business: a paged list with answer statistics, saving a
 * paper as a tree of level-1 parts, level-2 sections and per-question relation rows, soft
 * deletion, and read views that rebuild that tree as a detail view, a structure view and a cached
 * answer key. Saving checks the request first. On edit it deletes the old part and relation rows,
 * then inserts the three levels in order, because each level links to the one above through ids
 * read back from the database. Export turns the detail tree into nested maps, posts them to one of
 * three configured remote endpoints and streams the returned file into the HTTP response. Batch
 * methods recompute per-exam answer counters from AnswerEsService and per-student class-exam
 * ranks. State is limited to the injected collaborators, the three export URLs and two caches
 * keyed by exam number, which save and delete evict.
 */
package cn.mirevo.teach.assistant.exampaper.service.impl;

import cn.binarywang.wx.miniapp.bean.urllink.GenerateUrlLinkRequest;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.ExamStaticDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamPart;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.StuClassExamRank;
import cn.mirevo.teach.assistant.dao.mapper.AnswerDraftMapper;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamPartMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuClassExamRankMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.assistant.enums.ExamTypeEnum;
import cn.mirevo.teach.assistant.enums.OpType;
import cn.mirevo.teach.assistant.exampaper.dto.ExamAnswerDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailPart;
import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailSection;
import cn.mirevo.teach.assistant.exampaper.dto.ExamExportDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamPartDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestion;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionsItem;
import cn.mirevo.teach.assistant.exampaper.dto.ExamRefreshData;
import cn.mirevo.teach.assistant.exampaper.dto.ExamResultDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamSection;
import cn.mirevo.teach.assistant.exampaper.dto.QuestionOptionDto;
import cn.mirevo.teach.assistant.exampaper.req.ExamDelReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamDetailReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamFkIdReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamListReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamPublicExplanationStatusReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamSaveReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamShelfStatusReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamDetailRsp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamFkIdResp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamListRsp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamStructureResp;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.assistant.system.req.OpLogReq;
import cn.mirevo.teach.assistant.system.service.OpLogService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.dto.NumReq;
import cn.mirevo.teach.common.service.MiniAppService;
import cn.mirevo.teach.common.utils.FormatUtils;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import me.chanjar.weixin.common.error.WxErrorException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Spring service bean. Its fields are injected collaborators, three configured export URLs and one
 * constant, so methods share no per-request state.
 */
@Service
public class ExamServiceImpl implements ExamService {

    private static final Logger log = LoggerFactory.getLogger(ExamServiceImpl.class);

    @Autowired
    private ExamMapper examMapper;

    @Autowired
    private OpLogService opLogService;

    @Autowired
    private ExamUsageService examUsageService;

    @Autowired
    private AnswerDraftMapper answerDraftMapper;

    @Autowired
    private ExamUsageMapper examUsageMapper;

    @Autowired
    private ExamPartMapper examPartMapper;

    @Autowired
    private ExamQuestionsRelMapper examQuestionsRelMapper;

    @Autowired
    private QuestionsMapper questionsMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private AnswerEsService answerEsService;

    @Autowired
    private ExamResultMapper examResultMapper;

    @Autowired
    private QuestionService questionService;

    @Autowired
    private ClassExamMapper classExamMapper;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private StuClassExamRankMapper stuClassExamRankMapper;

    /**
     * Endpoint for export type 2 (paper only); the text after the colon is the default used when
     * the property is not set.
     */
    @Value("${teach.exportExamUrl:http://export.example/wt/outstem.aspx}")
    private String exportExamUrl;

    /**
     * Endpoint for export type 3 (explanations only), chosen in downloadExam.
     */
    @Value("${teach.exportAnswerUrl:http://export.example/wt/outask.aspx}")
    private String exportAnswerUrl;

    /**
     * Endpoint for export type 1 (paper plus explanations), chosen in downloadExam.
     */
    @Value("${teach.exportExamAnswerUrl:http://export.example/wt/outaskstem.aspx}")
    private String exportExamAnswerUrl;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private MiniAppService miniAppService;

    /**
     * Mini-program page path put into the generated link; getExamNumLink appends examNum as its
     * query string.
     */
    private final static String SCAN_PAGE_PATH = "pages/answerSheet/index";

    /**
     * Lists one page of the current business's exams, filtered by usage subtree, number, name,
     * shelf status and type. It then joins creator names, usage names, draft counts and result
     * rows in batch queries keyed on that page only. The per-exam statistics are derived in the
     * loop below.
     */
    @Override
    public List<ExamListRsp> list(ExamListReq req) {
        log.info("list with req={}", req);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();

        // 试卷用途
        Long usageId = null;
        // With no usage number, usageId stays null and is passed to getPosterityIds as is.
        if (StringUtils.isNotEmpty(req.getUsageNum())) {
            usageId = examUsageMapper.queryIdByNum(req.getUsageNum());
        }

        // Offset 0 and page size 20 apply only when the request has no pageDto; otherwise both
        // values come from it.
        int offset = 0;
        // 默认每页显示20个
        Integer pageSize = 20;
        if (req.getPageDto() != null) {
            pageSize = req.getPageDto().getPageSize();
            offset = req.getPageDto().getOffset();
        }

        // The usage filter is the set returned for this usage and its descendants; both the count
        // and the page query use the same set, so totals match the rows.
        Set<Long> posterityUsageIds = examUsageService.getPosterityIds(bizId, usageId);
        log.info("list query posterityUsageIds: {}", posterityUsageIds);

        // 总数
        Integer count = examMapper.queryExamListByUsageIdsCount(bizId, req.getNum(), req.getExamName(),
            req.getShelfStatus(), req.getType(), posterityUsageIds);
        // Returns early when nothing matches, so in that case the pageDto's count fields are never
        // written.
        if (count == 0) {
            return Collections.emptyList();
        }

        List<Exam> examList = examMapper.queryExamListByUsageIds(bizId, req.getNum(), req.getExamName(),
            req.getShelfStatus(), req.getType(), posterityUsageIds, offset, pageSize);

        // Writes the overall total and the size of this page back into the caller's page object,
        // which is how paging info reaches the response.
        if (Objects.nonNull(req.getPageDto())) {
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(CollectionUtils.size(examList));
        }

        // Creator ids are collected as a set, so each user name is fetched once even when one
        // teacher created several exams on the page.
        Set<Long> createBys = examList.stream().map(Exam::getCreateBy).collect(Collectors.toSet());
        log.info("list query createBys: {}", createBys);
        Map<Long, String> userMap = userMapper.queryUserNamesBy(bizId, createBys);

        Set<Long> usageIds = examList.stream().map(Exam::getUsageId).collect(Collectors.toSet());
        log.info("list query usageIds: {}", usageIds);
        Map<Long, String> usageMap = examUsageMapper.queryUsageIdAndNameMap(bizId, usageIds);

        List<Long> examIds = examList.stream().map(Exam::getId).collect(Collectors.toList());
        log.info("list query examIds: {}", examIds);
        // Draft counts and result rows are loaded for this page's exam ids only, with one query
        // each instead of one per exam.
        Map<Long, Integer> answerDraftMap = answerDraftMapper.queryExamUseCount(bizId, examIds);
        List<ExamResult> examResults = examResultMapper.queryExamResultListBy(bizId, examIds);
        // Groups result rows by exam id; exams with no results get no key, which the null checks
        // below rely on.
        Map<Long, List<ExamResult>> resultMap = examResults.stream()
            .collect(Collectors.groupingBy(ExamResult::getExamId));

        List<ExamListRsp> respList = Lists.newArrayList();
        for (Exam exam : examList) {
            ExamListRsp resp = new ExamListRsp();
            respList.add(resp);

            List<ExamResult> examResultsOfCurrentExam = resultMap.get(exam.getId());
            String averageExamRightRate;
            if (examResultsOfCurrentExam != null && !examResultsOfCurrentExam.isEmpty()) {
                // Average right rate: the rates are summed, multiplied by 100 and divided by the
                // row count to 2 decimals, rounding half up. For example, rates 0.8 and 0.65 give
                // 1.45 × 100 = 145.00, divided by 2 = 72.50, shown as "72.50%".
                BigDecimal averageDecimal = examResultsOfCurrentExam.stream()
                        .map(ExamResult::getExamRightRate)
                        .reduce(BigDecimal.ZERO, BigDecimal::add)
                        .multiply(new BigDecimal("100"))
                        .divide(new BigDecimal(examResultsOfCurrentExam.size()), 2, RoundingMode.HALF_UP);
                averageExamRightRate = averageDecimal + "%";
            } else {
                // An exam with no result rows shows "--" instead of a percentage.
                averageExamRightRate = "--";
            }
            resp.setAverageExamRightRate(averageExamRightRate);
            resp.setExamNum(exam.getNum());
            resp.setExamName(exam.getExamName());

            resp.setExamType(exam.getGenerateType());
            // The type description comes from ExamTypeEnum looked up by the exam's generateType.
            resp.setExamTypeDesc(ExamTypeEnum.get(exam.getGenerateType()).getDesc());
            resp.setShelfStatus(exam.getShelfStatus());
            resp.setPublicExplanationStatus(exam.getPublicExplanationStatus());
            if (usageMap != null) {
                resp.setUsage(usageMap.get(exam.getUsageId()));
            }

            if (userMap != null) {
                resp.setCreatorName(userMap.get(exam.getCreateBy()));
            }

            // draftCount stays null when the draft map has no entry for this exam; any entry, even
            // 0, later counts as a draft.
            Integer draftCount = null;
            int answerCount = 0;
            int answerStuCount = 0;
            if (answerDraftMap != null) {
                draftCount = answerDraftMap.get(exam.getId());
            }

            if (resultMap != null) {
                List<ExamResult> resultList = resultMap.get(exam.getId());
                if (CollectionUtils.isNotEmpty(resultList)) {
                    answerCount = resultList.size();
                    // answerCount counts result rows (attempts) and answerStuCount counts distinct
                    // users. For example, user 7 answering twice and user 9 once gives 3 and 2.
                    Set<Long> userIds = resultList.stream().map(ExamResult::getUserId).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(userIds)) {
                        answerStuCount = userIds.size();
                    }
                }
            }
            resp.setAnswerCount(answerCount);
            resp.setAnswerStuCount(answerStuCount);

            // An exam is editable (1) only when it has no draft entry and no result rows; this
            // mirrors part of the checks saveOrUpdateExam makes before it allows an edit.
            resp.setEditable(1);
            if (draftCount != null || answerCount != 0) {
                resp.setEditable(0);
            }

            // 最后修改时间
            Date updateTime = Date.from(exam.getUpdateTime().atZone(ZoneId.systemDefault()).toInstant());
            // The LocalDateTime update time is turned into a Date through the JVM's default time
            // zone, so the instant shown depends on that zone.
            resp.setUpdateTime(updateTime);
        }
        return respList;
    }

    /**
     * When the request carries an exam number, the entries for that number in both caches are
     * dropped, so the next reads rebuild them from the new rows. New exams have no number, so
     * nothing is evicted. Any exception rolls back every delete, insert and update in this method
     * together.
     */
    @Caching(evict = {
        @CacheEvict(value = "examAnswers", key = "#req.examNum", condition = "#req.examNum != null"),
        @CacheEvict(value = "examStructure", key = "#req.examNum", condition = "#req.examNum != null")
    })
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void saveOrUpdateExam(ExamSaveReq req) {
        // A user supplied in the request replaces the logged-in user, and that user's business id
        // and id are then used for every row written.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (req.getUserInfo() != null) {
            userInfo = req.getUserInfo();
        }
        Long bizId = userInfo.getBizId();
        log.info("saveOrUpdateExam with req={}, bizId:{}, operatorId:{}" , req, bizId, userInfo.getId());
        // Request-level validation runs before the loops below walk the nested content.
        req.saveValidate();

        // First pass over parts → sections → question groups → items. Each question number may
        // appear once in the whole paper, and item seq must run 1, 2, 3… in traversal order across
        // all parts. For example, if part one ends at seq 2 and part two starts again at 1, the
        // request fails with message "…:3".
        Set<String> questionNums = Sets.newHashSet();
        Integer seq = 1;
        for (ExamPartDto examPartDto : req.getContent()) {
            for (ExamSection section : examPartDto.getSections()) {
                for (ExamQuestion examQuestion : section.getQuestionList()) {
                    for (ExamQuestionsItem question : examQuestion.getQuestions()) {
                        if (!questionNums.contains(question.getNum())) {
                            questionNums.add(question.getNum());
                        } else {
                            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "试卷中题目重复");
                        }
                        // seq is an Integer compared with Objects.equals, so a null item seq also
                        // fails here.
                        if (!Objects.equals(question.getSeq(), seq)) {
                            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "题目序号不连续:" + seq);
                        }
                        seq++;
                    }
                }
            }
        }

        /**
         * 试卷用途是否存在
         */
        ExamUsage examUsage = examUsageMapper.queryByNum(req.getUsageNum());
        // The usage must exist and be enabled (enabled == 1); Preconditions.checkArgument throws
        // IllegalArgumentException carrying the given message.
        if (examUsage == null) {
            log.info("saveOrUpdateExam 根据num查找用途不存在, usageNum: {}", req.getUsageNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "试卷用途不存在");
        }
        Preconditions.checkArgument(Objects.equals(examUsage.getEnabled(), 1), "试卷用途已被禁用");

        /**
         * 修改试卷(非删除旧试卷)
         */
        Exam exam = null;
        Long originCreatorId = null;
        // Edit path. The exam must exist and be enabled, its generate type may not change when one
        // is given, it must not be linked to any class exam, and it must have no drafts, no
        // AnswerEsService models and no result rows. Its old part and relation rows are then
        // deleted.
        if (StringUtils.isNotEmpty(req.getExamNum())) {
            // 试卷是否存在
            exam = examMapper.queryByNum(req.getExamNum());
            if (exam == null) {
                log.info("saveOrUpdateExam 根据num查找试卷不存在, examNum: {}", req.getExamNum());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "试卷不存在");
            }
            // 用原始创建人id
            originCreatorId = exam.getCreateBy();

            // Disabled (soft-deleted) exams cannot be edited even though queryByNum still returns
            // them.
            Preconditions.checkArgument(Objects.equals(exam.getEnabled(), 1), "试卷已被禁用");
            // A null generateType in the request skips this check; the update further down still
            // copies the request value onto the exam.
            if (Objects.nonNull(req.getGenerateType())) {
                Preconditions.checkArgument(Objects.equals(req.getGenerateType(), exam.getGenerateType()), "组卷类型不能修改");
            }

            // 判断是否已被班级考试关联
            List<ClassExam> classExams = classExamMapper.queryClassExamByExamId(bizId, exam.getId());
            // A class-exam link blocks editing regardless of whether anyone has answered yet.
            Preconditions.checkArgument(CollectionUtils.isEmpty(classExams), "试卷已被班级关联，不能编辑");

            // 试卷受否已被答题 answer_draft answer_es_model exam_result
            Integer count = answerDraftMapper.existExam(exam.getId());
            // Answering is detected from three sources (draft existence, answer models, result
            // rows); any non-zero count blocks the edit.
            int answerModelCount = 0;
            int examResultCount = 0;

            UserKnowledgeReq userKnowledgeReq = new UserKnowledgeReq();
            userKnowledgeReq.setBizId(bizId);
            userKnowledgeReq.setExamIds(Lists.newArrayList(exam.getId()));
            // Answer models are queried per business with only this exam's id.
            List<AnswerEsModel> answerEsModels = answerEsService.queryModelByParam(userKnowledgeReq);
            if (CollectionUtils.isNotEmpty(answerEsModels)) {
                answerModelCount = answerEsModels.size();
            }

            List<ExamResult> examResults = examResultMapper.queryResultByExamId(bizId, exam.getId());
            if (CollectionUtils.isNotEmpty(examResults)) {
                examResultCount = examResults.size();
            }
            log.info("saveOrUpdateExam get count: {}, count1: {}, count2: {}", count, answerModelCount, examResultCount);
            // A null draft count is treated as zero.
            Preconditions.checkArgument((count == null || count == 0) && answerModelCount == 0 && examResultCount == 0, "已开始做题，不能修改试卷");

            // 删除exam_part 和 exam_questions_rel
            examPartMapper.deleteExamPartByExamId(bizId, exam.getId());
            // Parts and relations are deleted here and fully re-inserted below in the same
            // transaction, so ids of old parts and relations do not survive an edit.
            examQuestionsRelMapper.deleteByExamId(bizId, exam.getId());
        }

        // 试卷总分
        BigDecimal score = new BigDecimal("0.0");
        // 试卷各部分的题目
        List<String> qNums = Lists.newArrayList();
        // Second pass: sums item scores into the total and collects question numbers in traversal
        // order. For example, items scored 2, 2.5 and 3 give a total of 7.5.
        for (ExamPartDto partDto : req.getContent()) {
            for (ExamSection section : partDto.getSections()) {
                for (ExamQuestion eq : section.getQuestionList()) {
                    for (ExamQuestionsItem question : eq.getQuestions()) {
                        // Each item score goes through new BigDecimal, so a value that cannot be
                        // parsed as a number fails the whole save.
                        BigDecimal eqScore = new BigDecimal(question.getScore());
                        score = score.add(eqScore);
                        qNums.add(question.getNum());
                    }
                }
            }
        }
        // Duplicates were rejected in the first pass, so qCount equals the number of distinct
        // questions.
        int qCount = qNums.size();
        log.info("saveOrUpdateExam exam question count: {}, score: {}, qNums: {}", qCount, score, qNums);

        /**
         * 保存(新增或修改)试卷
         */
        if (exam == null) {
            // New exam: buildExam assigns a fresh number. The flag is set true when any name
            // returned for the usage's parents contains either of two fixed marker texts,
            // otherwise false.
            exam = buildExam(req, userInfo, examUsage.getId(), qCount, score);
            // 默认不属于万题库
            exam.setIsWantiku(false);
            // Parent usage names are looked up by business and usage id; an empty result keeps the
            // flag false.
            List<String> usageNames = examUsageService.getParentNamesByBizIdAndNum(bizId, examUsage.getId());
            if (CollectionUtils.isNotEmpty(usageNames)) {
                boolean wantiku = usageNames.stream().anyMatch(item -> item.contains("万题库") || item.contains("时政月报"));
                exam.setIsWantiku(wantiku);
            }
            // The insert is what makes exam.getId() available for the part and relation rows
            // below.
            examMapper.insert(exam);
        } else {
            // 编辑时保留原始创建人
            if (Objects.nonNull(originCreatorId)) {
                // originCreatorId was read from this same entity, so the creator stays the one
                // loaded from the database.
                exam.setCreateBy(originCreatorId);
            }
            exam.setExamName(req.getExamName());
            exam.setUsageId(examUsage.getId());
            // Name, usage, type, smart config, question count and total score all come from this
            // request; the flag is recomputed the same way as for a new exam.
            exam.setGenerateType(req.getGenerateType());
            exam.setSmartCfg(req.getSmartCfg());
            exam.setQuestionsCount(qCount);
            exam.setTotalScore(score);
            exam.setUpdateBy(userInfo.getId());
            exam.setUpdateTime(LocalDateTime.now());
            // 默认不属于万题库
            exam.setIsWantiku(false);
            List<String> usageNames = examUsageService.getParentNamesByBizIdAndNum(bizId, examUsage.getId());
            if (CollectionUtils.isNotEmpty(usageNames)) {
                boolean wantiku = usageNames.stream().anyMatch(item -> item.contains("万题库") || item.contains("时政月报"));
                exam.setIsWantiku(wantiku);
            }

            // Updates the existing exam row in place, keeping its id and number, so the rows below
            // attach to the same exam.
            examMapper.updateById(exam);
        }
        // examId must be set at this point; every part and relation row below carries it.
        Long examId = exam.getId();
        log.info("saveOrUpdateExam get examId: {}", examId);

        /**
         * 设置1级试卷部分exam_part
         */
        List<ExamPart> examPartList = Lists.newArrayList();
        // Part names are collected so the inserted level-1 rows can be read back by name to get
        // their ids.
        List<String> partNames = Lists.newArrayList();
        for (ExamPartDto partDto : req.getContent()) {
            // Each request part becomes a level-1 ExamPart with parent 0 and the part's seq.
            ExamPart examPart = buildExamPartByPartDto(partDto, userInfo, examId);
            examPartList.add(examPart);
            partNames.add(partDto.getPartName());
        }
        // All level-1 parts go in one batch insert, before any section, because sections need the
        // parent ids.
        if (CollectionUtils.isNotEmpty(examPartList)) {
            log.info("examPartList={}", examPartList);
            examPartMapper.batchInsert(examPartList);
        }

        /**
         * 设置2级试卷部分
         */
        Map<String, Long> partMap = examPartMapper.queryPartMap(bizId, examId, partNames);
        // Level-2 rows are built only when the part-name map came back; each section's parent is
        // the id mapped to its own part's name.
        List<ExamPart> examSectionList = Lists.newArrayList();
        for (ExamPartDto partDto : req.getContent()) {
            // 处理2级试卷部分
            if (partMap != null) {
                // The parent lookup is by part name alone, so the section attaches to whichever id
                // is mapped to that name.
                Long partId = partMap.get(partDto.getPartName());
                for (ExamSection section : partDto.getSections()) {
                    // Each section becomes a level-2 ExamPart with the section's seq.
                    ExamPart examPart = buildExamPartBySectionDto(section, userInfo, examId, partId);
                    examSectionList.add(examPart);
                }
            }
        }
        // Sections are inserted in one batch; relations are linked later by re-reading all parts
        // of the exam.
        if (CollectionUtils.isNotEmpty(examSectionList)) {
            // 批量保存章节
            log.info("examSectionList={}", examSectionList);
            examPartMapper.batchInsert(examSectionList);
        }

        /**
         * 设置试卷章节额试题目
         */
        Map<String, Map<String, Long>> sectionMap = Maps.newHashMap();
        // Reads back every part of this exam, both levels, with database ids, to map request keys
        // to section ids.
        List<ExamPart> allExamParts = examPartMapper.queryExamPartByExamId(bizId, examId);
        // Index of parts by id, used to find a section's parent row.
        Map<Long, ExamPart> id2Entity = allExamParts.stream().collect(Collectors.toMap(ExamPart::getId, entity -> entity));
        // Builds a two-level map: "partName$$partSeq" → ("sectionName$$sectionSeq" → section id).
        // For example, part "Reading" seq 1 holding section "Choice" seq 2 with id 55 gives
        // {"Reading$$1": {"Choice$$2": 55}}.
        for (ExamPart examPart : allExamParts) {
            if (Objects.equals(examPart.getLevel(), 1)) {
                // A level-1 row gets an empty inner map if it has none yet; getOrDefault keeps an
                // existing one.
                String key = String.format("%s$$%d", examPart.getLevelName(), examPart.getSeq());
                Map<String, Long> firstLevel = sectionMap.getOrDefault(key, Maps.newHashMap());
                sectionMap.put(key, firstLevel);
            } else {
                // Every row that is not level 1 is treated as a section. Its parent's inner map
                // must already exist, which requires the parent row to come before it in
                // allExamParts.
                ExamPart parent = id2Entity.get(examPart.getParentId());
                String parentKey = String.format("%s$$%d", parent.getLevelName(), parent.getSeq());
                String key = String.format("%s$$%d", examPart.getLevelName(), examPart.getSeq());
                // Registers the section id under its name and seq inside its parent's map.
                sectionMap.get(parentKey).put(key, examPart.getId());
            }
        }
        // Maps question numbers to ids in one query; a number missing from the result leaves that
        // relation's questionId null.
        Map<String, Long> questionNumMap = questionsMapper.queryIdsByNums(qNums);
        log.info("saveOrUpdateExam get questionNumMap:{}, qNums: {}", questionNumMap, qNums);
        List<ExamQuestionsRel> relList = Lists.newArrayList();
        // Third pass: one relation row per item, linked to the section id found by name and seq
        // keys from the request.
        for (ExamPartDto partDto : req.getContent()) {
            // Looks up the request part by its own name and seq, so the key must match what was
            // stored for it above.
            Map<String, Long> map = sectionMap.get(String.format("%s$$%d", partDto.getPartName(), partDto.getPartSeq()));
            for (ExamSection section : partDto.getSections()) {
                // A section whose part key was not found produces no relations.
                if (map != null) {
                    // sectionId is null when no stored section has the same name and seq.
                    Long sectionId = map.get(String.format("%s$$%d", section.getSectionName(), section.getSectionSeq()));
                    for (ExamQuestion eq : section.getQuestionList()) {
                        for (ExamQuestionsItem question : eq.getQuestions()) {
                            // Each relation keeps the item's seq and score from the request.
                            ExamQuestionsRel rel = buildExamQuestionsRel(question, userInfo, examId, sectionId, questionNumMap);
                            relList.add(rel);
                        }
                    }
                }
            }
        }
        // Relations are inserted in one batch; if it fails, the transaction undoes the exam, part
        // and relation writes above.
        if (CollectionUtils.isNotEmpty(relList)) {
            log.info("examQuestionsRelList={}", relList);
            examQuestionsRelMapper.batchInsert(relList);
        }
    }

    /**
     * 构建试卷
     */
    private Exam buildExam(ExamSaveReq req, CurrentUserInfo info, Long examUsageId, int qCount, BigDecimal score) {
        // Creates a new enabled exam (enabled = 1) with a fresh number from idGen, empty file URL
        // strings and haveAnswer 0. Creator and updater are the same user, and both times are set
        // to now.
        Exam exam = new Exam();
        // Every new exam, part and relation gets its business number from the same idGen.
        exam.setNum(idGen.getNum());
        exam.setBizId(info.getBizId());
        exam.setExamName(req.getExamName());
        exam.setUsageId(examUsageId);
        exam.setGenerateType(req.getGenerateType());
        exam.setSmartCfg(req.getSmartCfg());
        exam.setQuestionsCount(qCount);
        exam.setTotalScore(score);
        // The three URL fields start as empty strings rather than null.
        exam.setExamQuestionsUrl("");
        exam.setExamExplainationUrl("");
        exam.setExamFullUrl("");
        // haveAnswer starts at 0; updateStatic later sets it from answer counts.
        exam.setHaveAnswer(0);
        exam.setCreateBy(info.getId());
        exam.setCreateTime(LocalDateTime.now());
        exam.setUpdateBy(info.getId());
        exam.setUpdateTime(LocalDateTime.now());
        // enabled = 1 marks the exam live; delExam sets 0 instead of deleting the row.
        exam.setEnabled(1);
        return exam;
    }

    /**
     * 构建试卷部分
     */
    private ExamPart buildExamPartByPartDto(ExamPartDto partDto, CurrentUserInfo info, Long examId) {
        // Builds a level-1 part row from a request part; it is not saved here.
        ExamPart examPart = new ExamPart();
        examPart.setNum(idGen.getNum());
        examPart.setBizId(info.getBizId());
        examPart.setExamId(examId);
        examPart.setLevelName(partDto.getPartName());
        // Level 1 with parent id 0 marks a top-level part; examDetail and getStructure split parts
        // on this level value.
        examPart.setLevel(1);
        // 0 is the parent id for top-level parts; sections carry their part's id instead.
        examPart.setParentId(0L);
        examPart.setSeq(partDto.getPartSeq());
        examPart.setCreateBy(info.getId());
        examPart.setCreateTime(LocalDateTime.now());
        examPart.setUpdateBy(info.getId());
        examPart.setUpdateTime(LocalDateTime.now());
        return examPart;
    }

    /**
     * 构建试卷章节
     */
    private ExamPart buildExamPartBySectionDto(ExamSection section, CurrentUserInfo info, Long examId, Long pid) {
        // Builds a level-2 section row; pid must be the database id of its level-1 part.
        ExamPart examPart = new ExamPart();
        examPart.setNum(idGen.getNum());
        examPart.setBizId(info.getBizId());
        examPart.setExamId(examId);
        examPart.setLevelName(section.getSectionName());
        // Level 2 marks a section; relation rows point at these ids through partId.
        examPart.setLevel(2);
        examPart.setParentId(pid);
        examPart.setSeq(section.getSectionSeq());
        examPart.setCreateBy(info.getId());
        examPart.setCreateTime(LocalDateTime.now());
        examPart.setUpdateBy(info.getId());
        examPart.setUpdateTime(LocalDateTime.now());
        return examPart;
    }

    /**
     * 构建试卷题目
     */
    private ExamQuestionsRel buildExamQuestionsRel(ExamQuestionsItem eq, CurrentUserInfo info, Long examId, Long partId,
                                                   Map<String, Long> questionNumMap) {
        // Builds one question relation row for an item; it is not saved here.
        ExamQuestionsRel rel = new ExamQuestionsRel();
        rel.setNum(idGen.getNum());
        rel.setBizId(info.getBizId());
        rel.setExamId(examId);
        // partId holds the section's (level-2) id, which is what examDetail and getStructure group
        // relations by.
        rel.setPartId(partId);
        rel.setSeq(eq.getSeq());
        // When the map has no entry for the item's number, questionId stays null.
        if (questionNumMap != null) {
            Long qId = questionNumMap.get(eq.getNum());
            rel.setQuestionId(qId);
        }
        // Score is stored per relation as a BigDecimal from the item's value, so the same question
        // can carry different scores in different exams.
        rel.setScore(new BigDecimal(eq.getScore()));
        rel.setCreateBy(info.getId());
        rel.setCreateTime(LocalDateTime.now());
        rel.setUpdateBy(info.getId());
        rel.setUpdateTime(LocalDateTime.now());
        return rel;
    }

    /**
     * Soft-deletes an exam and evicts both cache entries for its number. The creator may always
     * delete an enabled exam; anyone else only when it has no result rows. An operation log entry
     * is written after the update, within the same transactional method.
     */
    @Caching(evict = {
        @CacheEvict(value = "examAnswers", key = "#req.examNum", condition = "#req.examNum != null"),
        @CacheEvict(value = "examStructure", key = "#req.examNum", condition = "#req.examNum != null")
    })
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delExam(ExamDelReq req) {
        log.info("delExam with req={}", req);
        // Request validation runs before any lookup.
        req.validate();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long operatorId = userInfo.getId();
        Long bizId = userInfo.getBizId();

        Exam exam = examMapper.queryByNum(req.getExamNum());
        // A disabled exam fails with the same "does not exist" message as a missing one, so
        // deleting twice is rejected.
        Preconditions.checkArgument(Objects.nonNull(exam) && Objects.equals(exam.getEnabled(), 1),
            "examNum不存在");
        // The comparison is between the exam's creator id and the logged-in user's id.
        if (!Objects.equals(exam.getCreateBy(), userInfo.getId())) {
            // 非创建人只能删除没有答题数据的试卷
            List<ExamResult> examResults = examResultMapper.queryResultByExamId(bizId, exam.getId());
            // Only result rows are checked here; drafts and class-exam links do not block
            // deletion.
            Preconditions.checkArgument(CollectionUtils.isEmpty(examResults), "试卷已有答题数据，不能被删除");
        }

        // Only the exam row is flagged; its parts, relations and results stay in place.
        exam.setEnabled(0);
        exam.setUpdateBy(operatorId);
        exam.setUpdateTime(LocalDateTime.now());
        examMapper.updateById(exam);

        // 记录日志
        OpLogReq opLogReq = new OpLogReq();
        // The log stores the whole request as JSON, along with the business, operator and DEL_EXAM
        // type.
        opLogReq.setJson(JacksonUtil.obj2Str(req));
        opLogReq.setBizId(bizId);
        opLogReq.setOperatorId(operatorId);
        opLogReq.setOpType(OpType.DEL_EXAM);
        opLogService.addLog(opLogReq);
    }

    /**
     * 获取考卷答案回显
     */
    @Cacheable(value = "examAnswers", key = "#examNum", condition = "#examNum != null")
    @Override
    public ExamResultDto getExamCacheByNum(String examNum) {
        // Builds the answer key for an exam: one entry per relation row, joined to its question
        // for number, answer and knowledge ids. Results are cached under examAnswers by exam
        // number; saveOrUpdateExam and delExam evict that entry when called with a number.
        log.info("getExamCacheByNum with num={}", examNum);

        // Looks up by number alone, without a business filter and without checking enabled.
        Exam exam = examMapper.queryByNum(examNum);
        if (Objects.isNull(exam)) {
            // A missing exam gives null instead of an exception.
            return null;
        }

        // Relation rows keep the mapper's order; answers are not sorted here, but each carries its
        // seq.
        List<ExamQuestionsRel> examQuestionsRelList = examQuestionsRelMapper.queryByExamId(exam.getId());
        // Question ids go into a set first, so each question row is loaded once.
        Set<Long> questionIds = examQuestionsRelList.stream().map(ExamQuestionsRel::getQuestionId).collect(Collectors.toSet());
        List<Questions> questionsList = questionsMapper.querySimpleByIds(new ArrayList<>(questionIds));
        // Index of the loaded questions by id, used to join each relation to its question.
        Map<Long, Questions> questionId2Entity = questionsList.stream().collect(Collectors.toMap(Questions::getId,  entity -> entity));

        ExamResultDto result = new ExamResultDto();
        result.setNum(exam.getNum());
        result.setId(exam.getId());
        // 答案
        List<ExamAnswerDto> answers = Lists.newArrayList();
        // One answer per relation row; score and seq come from the relation, the answer text from
        // the question.
        for (ExamQuestionsRel examQuestionsRel : examQuestionsRelList) {
            // Each relation's question id must resolve to a loaded question, since the fields
            // below are read without a null check.
            Questions questions = questionId2Entity.get(examQuestionsRel.getQuestionId());
            ExamAnswerDto dto = new ExamAnswerDto();
            dto.setQuestionNum(questions.getNum());
            dto.setAnswer(questions.getAnswer());
            dto.setScore(examQuestionsRel.getScore());
            dto.setSeq(examQuestionsRel.getSeq());
            dto.setQuestionId(questions.getId());
            dto.setAcknowledgeIds(questions.getAcknowledgeIds());
            answers.add(dto);
        }
        result.setAnswers(answers);
        return result;
    }

    /**
     * Null or empty input returns a new empty list without issuing a query with an empty IN list.
     */
    @Override
    public List<Exam> queryByNums(Collection<String> nums) {
        // CollectionUtils.isEmpty treats null the same as empty.
        if (CollectionUtils.isEmpty(nums)) {
            return Lists.newArrayList();
        }
        return examMapper.selectList(new LambdaQueryWrapper<Exam>().in(Exam::getNum, nums));
    }

    /**
     * Writes answer counters for the given exams. Each stats row from AnswerEsService becomes a
     * partial Exam carrying only id, haveAnswer, examCount and studentExamCount. Exams with no
     * stats row are not updated.
     */
    @Override
    public void updateStatic(Long bizId, Collection<Long> examIds) {
        log.info("updateStatic with examIds={}", examIds);

        // Stats are fetched in one call for the whole id batch; refreshData keeps batches at 300.
        List<ExamStaticDto> examStaticDtos = answerEsService.queryByExamId(bizId, examIds);
        // Example: answerTimes 5 and answerUsers 3 give haveAnswer 1, examCount 5 and
        // studentExamCount 3.
        List<Exam> examList = examStaticDtos.stream().map(dto -> {
            Exam exam = new Exam();
            exam.setId(dto.getExamId());
            // haveAnswer is 1 for any positive answer count and 0 otherwise.
            if (dto.getAnswerTimes() > 0) {
                // 有作答
                exam.setHaveAnswer(1);
            } else {
                exam.setHaveAnswer(0);
            }
            exam.setStudentExamCount(dto.getAnswerUsers());
            exam.setExamCount(dto.getAnswerTimes());
            return exam;
        }).collect(Collectors.toList());
        // No update is issued when no stats came back.
        if (CollectionUtils.isNotEmpty(examList)) {
            examMapper.batchUpdate(examList);
        }
    }

    /**
     * Rebuilds a saved exam as parts → sections → question views. Questions are grouped under
     * their parent question, and each child item is replaced with an ExamQuestionDto carrying the
     * score and seq from its own relation row. downloadExam relies on that replacement when it
     * casts the items.
     */
    @Override
    public ExamDetailRsp examDetail(ExamDetailReq req) {
        log.info("examDetail with req={}", req);
        req.validate();
        // Parts are read with the logged-in user's business id, while the exam itself is looked up
        // by number alone.
        Long bizId = LoginUtils.getCurrentUserBusinessCustomerId();
        // 查询考卷基本信息
        Exam exam = examMapper.queryByNum(req.getExamNum());
        // A missing exam throws IllegalArgumentException; this method never returns null.
        Preconditions.checkArgument(Objects.nonNull(exam), "examNum is not exists");

        // A missing usage leaves usage number and name unset instead of failing.
        ExamUsage examUsage = examUsageMapper.selectById(exam.getUsageId());
        ExamDetailRsp rsp = new ExamDetailRsp();
        // RSP构建
        List<ExamDetailPart> content = Lists.newArrayList();

        rsp.setExamNum(exam.getNum());
        rsp.setExamName(exam.getExamName());
        rsp.setGenerateType(exam.getGenerateType());
        rsp.setSmartCfg(exam.getSmartCfg());
        // Usage fields are filled only when the usage row exists.
        if (Objects.nonNull(examUsage)) {
            rsp.setUsageNum(examUsage.getNum());
            rsp.setUsageName(examUsage.getName());
        }
        rsp.setContent(content);

        // 查询部分
        List<ExamPart> examPartList =  examPartMapper.queryExamPartByExamId(bizId, exam.getId());
        // Level-1 parts are sorted by seq; getSeq is unboxed here, so each part needs a non-null
        // seq.
        List<ExamPart> level1Part = examPartList.stream().filter(examPart -> Objects.equals(examPart.getLevel(), 1))
            .sorted(Comparator.comparingInt(ExamPart::getSeq)).collect(Collectors.toList());
        // Sections are grouped under their parent part id.
        Map<Long, List<ExamPart>> level1PartIdToLevelPart = examPartList.stream().filter(examPart -> Objects.equals(examPart.getLevel(), 2))
            .collect(Collectors.groupingBy(ExamPart::getParentId));

        // 题目关系处理
        List<ExamQuestionsRel> examQuestionsRelList = examQuestionsRelMapper.queryByExamId(exam.getId());
        // Maps question id to relation; Collectors.toMap throws on a repeated question id, and
        // saveOrUpdateExam's duplicate check keeps each question once per exam.
        Map<Long, ExamQuestionsRel> questionId2Rel = examQuestionsRelList.stream()
            .collect(Collectors.toMap(ExamQuestionsRel::getQuestionId, Function.identity()));
        List<Long> allQuestionIds = examQuestionsRelList.stream().map(ExamQuestionsRel::getQuestionId).collect(Collectors.toList());
        // Maps each question id to its parent question id; the views below are built for the
        // parents.
        Map<Long, Long> id2ParentId = questionService.queryId2ParentIdById(allQuestionIds);
        List<Long> parentIds = id2ParentId.values().stream().distinct().collect(Collectors.toList());
        // The parent ids are added to the id list so one query returns numbers for both children
        // and parents.
        allQuestionIds.addAll(parentIds);
        Set<Long> allIds = Sets.newHashSet(allQuestionIds);
        Map<Long, String> questionId2Num = questionsMapper.queryNumsByIds(allIds);
        // Inverts id → number into number → id, used to key views and items, which carry numbers,
        // back to ids.
        Map<String, Long> questionNum2Id = MapUtils.invertMap(questionId2Num);


        // Relations grouped by the section id stored in partId.
        Map<Long, List<ExamQuestionsRel>> level2PartToEntity = examQuestionsRelList.stream()
            .collect(Collectors.groupingBy(ExamQuestionsRel::getPartId));

        QuestionEsQuery questionEsQuery = new QuestionEsQuery();
        questionEsQuery.setQuestionsIds(parentIds);
        // Views are built only for parent ids; each view's questions list holds its child items.
        List<QuestionView> questionViewList = questionService.buildQuestionView(bizId, questionEsQuery);
        // Views are re-keyed by parent id through their number; toMap throws if two views resolve
        // to the same id.
        Map<Long, QuestionView> questionId2View = questionViewList.stream().collect(Collectors.toMap(view -> questionNum2Id.get(view.getNum()), view -> view));

        // Tracks parent questions already emitted, so a parent whose children occupy several
        // relations appears once. For example, children A (seq 3) and B (seq 4) of parent P in one
        // section: P is added at A with both items filled, and is skipped at B.
        Set<Long> haveInExamParentIds = Sets.newHashSet();

        for (ExamPart examPart : level1Part) {
            ExamDetailPart part = new ExamDetailPart();
            part.setPartName(examPart.getLevelName());
            part.setPartNum(examPart.getNum());
            part.setPartSeq(examPart.getSeq());

            List<ExamDetailSection> sections = Lists.newArrayList();
            part.setSections(sections);
            content.add(part);
            // Every level-1 part needs at least one section here, since the list is iterated
            // without a null check.
            List<ExamPart> level2PartList = level1PartIdToLevelPart.get(examPart.getId());
            for (ExamPart level2Part : level2PartList) {
                ExamDetailSection section = new ExamDetailSection();
                section.setSectionName(level2Part.getLevelName());
                section.setSectionNum(level2Part.getNum());
                section.setSectionSeq(level2Part.getSeq());

                List<QuestionView> questionViews = Lists.newArrayList();
                section.setQuestionList(questionViews);
                sections.add(section);

                // Each section needs at least one relation; relations are sorted by seq, so a
                // parent appears at the position of its lowest-seq child.
                List<ExamQuestionsRel> examQuestionsRels = level2PartToEntity.get(level2Part.getId()).stream()
                    .sorted(Comparator.comparingInt(ExamQuestionsRel::getSeq))
                    .collect(Collectors.toList());

                for (ExamQuestionsRel examQuestionsRel : examQuestionsRels) {
                    // No view exists for a parent that is missing from id2ParentId or from the
                    // built views, and such a relation adds nothing.
                    Long parentId = id2ParentId.get(examQuestionsRel.getQuestionId());
                    QuestionView questionView = questionId2View.get(parentId);
                    // The view is added only on the first relation that references its parent.
                    if (Objects.nonNull(questionView) && !haveInExamParentIds.contains(parentId)) {
                        // 去重
                        questionViews.add(questionView);
                        haveInExamParentIds.add(parentId);
                        // Items are replaced in place inside the view, converting each
                        // QuestionItem to ExamQuestionDto with matching properties copied.
                        for (int i = 0; i < questionView.getQuestions().size(); i++) {
                            QuestionItem questionItem = questionView.getQuestions().get(i);
                            ExamQuestionDto examQuestionDto = new ExamQuestionDto();
                            BeanUtils.copyProperties(questionItem, examQuestionDto);
                            // Each child item must itself be in this exam; its number → id →
                            // relation supplies the score and seq, read without a null check.
                            ExamQuestionsRel itemRel = questionId2Rel.get(questionNum2Id.get(examQuestionDto.getNum()));
                            examQuestionDto.setScore(itemRel.getScore().toString());
                            examQuestionDto.setSeq(itemRel.getSeq());
                            // Replacing items in the same list lets downloadExam cast them to
                            // ExamQuestionDto.
                            questionView.getQuestions().set(i, examQuestionDto);
                        }
                    }
                }
            }
        }
        return rsp;
    }

    /**
     * Returns the exam for a number; an empty number returns null without querying.
     */
    @Override
    public Exam detail(String examNum) {
        // StringUtils.isEmpty covers both null and "".
        if(StringUtils.isEmpty(examNum)){
            log.info("get exam examnum is nulll={}", examNum);
            return null;
        }
        log.info("examDetail with req={}", examNum);
        LoginUtils.getCurrentUserBusinessCustomerId();
        // 查询考卷基本信息
        return examMapper.queryByNum(examNum);
    }

    /**
     * Builds the exam's structure: parts sorted by seq, each with its sections sorted by seq, each
     * with its questions sorted by relation seq. Each question carries its type and option count.
     * A missing exam, no parts or no relations each throw BusinessException.
     */
    @Override
    public ExamStructureResp getStructure(NumReq req) {
        log.info("getStructure,req:{}", req);
        Exam exam = examMapper.queryByNum(req.getNum());
        if(exam == null) {
            log.info("根据num:{}未查询到试卷", req.getNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "试卷不存在");
        }
        // Reads parts through selectByExamId, without a business filter.
        List<ExamPart> examParts = examPartMapper.selectByExamId(exam.getId());
        if(CollectionUtils.isEmpty(examParts)) {
            log.info("根据试卷id:{}未查询到试卷对应的章节信息", exam.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "试卷章节信息不存在");
        }

        // At least one relation is required; an exam with parts but no questions fails here.
        List<ExamQuestionsRel> examQuestionsRels = examQuestionsRelMapper.queryByExamId(exam.getId());
        if(CollectionUtils.isEmpty(examQuestionsRels)) {
            log.info("根据examId:{}未查询试卷题目关系记录", exam.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到对应的试卷题目");
        }
        // Relations grouped by their section id (stored in partId).
        Map<Long, List<ExamQuestionsRel>> partId2QuestionsMap = examQuestionsRels.stream()
                .collect(Collectors.groupingBy(ExamQuestionsRel::getPartId));
        List<Long> questionIds = examQuestionsRels.stream().map(ExamQuestionsRel::getQuestionId).collect(Collectors.toList());
        List<Questions> questionsList = questionsMapper.selectSimpleInfoByIds(questionIds);
        // Index of the loaded questions by id, used to add number and type to each relation.
        Map<Long, Questions> questionId2QuestionsMap = questionsList.stream().collect(Collectors.toMap(Questions::getId, Functions.identity()));

        List<ExamPart> chapters = Lists.newArrayList(); // 章
        List<ExamPart> sections = Lists.newArrayList(); // 节
        for (ExamPart examPart : examParts) {
            // getLevel() is unboxed; any level other than 1 is treated as a section.
            if(examPart.getLevel() == 1) {
                chapters.add(examPart);
            } else {
                sections.add(examPart);
            }
        }

        // Parts sorted by seq in place.
        chapters.sort(Comparator.comparing(ExamPart::getSeq));
        // Sections grouped by parent part id.
        Map<Long, List<ExamPart>> parentId2PartsMap = sections.stream().collect(Collectors.groupingBy(ExamPart::getParentId));
        ExamStructureResp structureResp = new ExamStructureResp();
        structureResp.setNum(exam.getNum());
        structureResp.setName(exam.getExamName());
        List<ExamStructureResp.Part> parts = Lists.newArrayList();
        structureResp.setParts(parts);

        for (ExamPart examPart : chapters) {
            ExamStructureResp.Part part = new ExamStructureResp.Part();
            parts.add(part);
            part.setNum(examPart.getNum());
            part.setName(examPart.getLevelName());
            part.setSeq(examPart.getSeq());

            // Each part needs sections; the grouped list is sorted in place.
            List<ExamPart> chapterSections = parentId2PartsMap.get(examPart.getId());
            chapterSections.sort(Comparator.comparing(ExamPart::getSeq));
            List<ExamStructureResp.Section> sectionList = Lists.newArrayList();
            part.setSections(sectionList);

            for (ExamPart section : chapterSections) {
                ExamStructureResp.Section chapterSection = new ExamStructureResp.Section();
                sectionList.add(chapterSection);
                chapterSection.setName(section.getLevelName());
                chapterSection.setNum(section.getNum());
                chapterSection.setSeq(section.getSeq());

                // Each section needs relations, sorted by seq; number and type come from the
                // question, seq from the relation.
                List<ExamQuestionsRel> questionsRels = partId2QuestionsMap.get(section.getId());
                questionsRels.sort(Comparator.comparing(ExamQuestionsRel::getSeq));
                List<ExamStructureResp.Question> sectionQuestions = Lists.newArrayList();
                chapterSection.setQuestions(sectionQuestions);

                for (ExamQuestionsRel questionsRel : questionsRels) {
                    ExamStructureResp.Question sectionQuestion = new ExamStructureResp.Question();
                    sectionQuestions.add(sectionQuestion);
                    Questions questions = questionId2QuestionsMap.get(questionsRel.getQuestionId());
                    sectionQuestion.setNum(questions.getNum());
                    sectionQuestion.setSeq(questionsRel.getSeq());
                    sectionQuestion.setType(questions.getType());
                    // The option count defaults to 4 and is replaced by the size of the parsed
                    // htmlOptions list. For example, three options give 3; a parse failure keeps 4
                    // and is only logged.
                    sectionQuestion.setOptionSize(4);
                    try {
                        // htmlOptions is read as a JSON array of QuestionOptionDto.
                        List<QuestionOptionDto> options = JacksonUtil.str2List(questions.getHtmlOptions(), QuestionOptionDto.class);
                        sectionQuestion.setOptionSize(options.size());
                    } catch (Exception e) {
                        log.info("解析question id:{}对应的选项失败", questions.getId());
                    }
                }
            }
        }
        // publicExplanationStatus is copied from the exam into the structure.
        structureResp.setPublicExplanationStatus(exam.getPublicExplanationStatus());
        return structureResp;
    }

    /**
     * Exports an exam as a downloadable file. Types 1, 2 and 3 each call downloadExam to get a
     * file URL from the remote service and differ only in the file-name suffix (all, paper only,
     * explanations only). Any other type leaves the URL null and ends in a BusinessException with
     * an empty message.
     */
    @Override
    public void export(ExamDetailReq req, HttpServletResponse response) throws Exception {
        log.info("export with req={}", req);
        // Export-specific validation runs before the exam lookup.
        req.validateExport();
        Exam exam = examMapper.queryByNum(req.getExamNum());
        Preconditions.checkArgument(Objects.nonNull(exam), "examNum is not exists");

        String fileUrl = null;
        StringBuilder fileName = new StringBuilder(exam.getExamName());
        // Switching on req.getExportType() unboxes it, so a null type throws before any case runs.
        switch (req.getExportType()) {
            case 1:
                fileUrl = downloadExam(req);
                fileName.append("-全部");
                break;
            case 2:
                fileUrl = downloadExam(req);
                fileName.append("-仅试卷");
                break;
            case 3:
                fileUrl = downloadExam(req);
                fileName.append("-仅解析");
                break;
        }
        // Blank covers both an unmatched type and a remote call that returned no URL.
        if(StringUtils.isBlank(fileUrl)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "");
        }
        // The extension is taken from the last '.' in the URL, e.g. ".docx" for ".../paper.docx",
        // and appended to the exam name.
        String suffix = fileUrl.substring(fileUrl.lastIndexOf("."));
        fileName.append(suffix);
        // URLEncoder turns spaces into '+', which is replaced with "%20", so a name like "Unit 1"
        // is sent as "Unit%201" in the header.
        String encodedFileName = URLEncoder.encode(fileName.toString(), "UTF-8").replace("+", "%20");

        try {
            // Headers are set before any body bytes are written, since they cannot change after
            // the response is committed.
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=\"" +encodedFileName+"\"");
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both streams close when copying ends; the remote file is copied directly into the
            // servlet output.
            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = response.getOutputStream()) {
                // Copies in 4 KB chunks until read returns -1 (end of stream), writing only the
                // bytes actually read.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            // Connection or copy errors are logged and rethrown unchanged to the caller.
            log.error("get fileUrl or write file error", e);
            throw e;
        }
    }

    /**
     * Builds the export payload from examDetail: exam name, the exam number under "jumpUrl", and a
     * nested content list of parts → sections → questions → items. Names and material are passed
     * through questionService.encode, and number fields are sent as empty strings. The payload
     * goes to the endpoint for the export type; the returned URL comes back, or "" when none was
     * returned.
     */
    private String downloadExam(ExamDetailReq req) {
        ExamDetailRsp detail = examDetail(req);
        if(Objects.isNull(detail)) {
            return "";
        }

        // Payload root; "type" comes from req.getType(), which is separate from the export type.
        Map<String, Object> jsonMap = Maps.newHashMap();
        List<Map<String, Object>> contentList = Lists.newArrayList();
        jsonMap.put("type", req.getType());
        jsonMap.put("examName", detail.getExamName());
        // The "jumpUrl" key carries the exam number.
        jsonMap.put("jumpUrl", detail.getExamNum());
        jsonMap.put("content", contentList);
        for (ExamDetailPart examDetailPart : detail.getContent()) {
            Map<String, Object> partItemMap = Maps.newHashMap();
            contentList.add(partItemMap);
            // Part and section names are encoded by questionService before being sent.
            partItemMap.put("partName", questionService.encode(examDetailPart.getPartName()));
            // Part, section, question and item numbers are all sent as empty strings.
            partItemMap.put("partNum", "");
            partItemMap.put("partSeq", examDetailPart.getPartSeq());

            List<Map<String, Object>> sectionItemList = Lists.newArrayList();
            partItemMap.put("sections", sectionItemList);

            for (ExamDetailSection section : examDetailPart.getSections()) {
                Map<String, Object> sectionItemMap = Maps.newHashMap();
                sectionItemList.add(sectionItemMap);
                sectionItemMap.put("sectionNum", "");
                sectionItemMap.put("sectionName", questionService.encode(section.getSectionName()));
                sectionItemMap.put("sectionSeq", section.getSectionSeq());

                List<Map<String, Object>> questionList = Lists.newArrayList();
                sectionItemMap.put("questionList", questionList);

                for (QuestionView questionView : section.getQuestionList()) {
                    Map<String, Object> questionMap = Maps.newHashMap();
                    questionList.add(questionMap);
                    questionMap.put("num", "");
                    questionMap.put("type", questionView.getType());

                    // Type 3 sends no material for the question.
                    if (Objects.equals(req.getExportType(), 1) || Objects.equals(req.getExportType(), 2)) {
                        //全部或试卷时,题目信息
                        questionMap.put("material", questionService.encode(questionView.getMaterial()));
                    }

                    List<Map<String, Object>> questionItemList = Lists.newArrayList();
                    questionMap.put("questions", questionItemList);

                    for (int i = 0; i < questionView.getQuestions().size(); i++) {
                        // The cast relies on examDetail having replaced every item with an
                        // ExamQuestionDto.
                        ExamQuestionDto questionItem = (ExamQuestionDto) questionView.getQuestions().get(i);
                        Map<String, Object> question = Maps.newHashMap();
                        questionItemList.add(question);
                        fillQuestionMap(questionItem, question, req.getExportType());
                    }
                }
            }
        }

        // Endpoint per export type: 1 → paper with explanations, 2 → paper, 3 → explanations; any
        // other value leaves "".
        String exportUrl = "";
        switch (req.getExportType()) {
            case 1:
                exportUrl = exportExamAnswerUrl;
                break;
            case 2:
                exportUrl = exportExamUrl;
                break;
            case 3:
                exportUrl = exportAnswerUrl;
                break;
        }
        // The remote response is parsed into ExamExportDto, which may be null.
        ExamExportDto examExportDto = postExportExam(jsonMap, exportUrl);
        String fileUrl;
        // A null result or a blank URL gives "", which export then rejects.
        if (Objects.nonNull(examExportDto) && StringUtils.isNotBlank(examExportDto.getUrl())) {
            fileUrl = examExportDto.getUrl();
        } else {
            fileUrl = "";
        }
        return fileUrl;
    }

    /**
     * POSTs the payload as JSON and parses the body into ExamExportDto. A parse failure is logged
     * and gives null; an error status throws IllegalArgumentException with the download-failure
     * message.
     */
    private ExamExportDto postExportExam(Map<String, Object> jsonObject, String exportUrl) {
        log.info("postExportExam with exportUrl={}, json={}", exportUrl, JacksonUtil.obj2Str(jsonObject));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Arrays.asList(MediaType.ALL));
        // Sets a gzip Content-Encoding header on the request; this method itself does not compress
        // the body.
        headers.set("Content-Encoding", "gzip");
        HttpEntity<Map> requestEntity = new HttpEntity<>(jsonObject, headers);
        // The body is read as a String, so parsing happens here instead of in RestTemplate.
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(exportUrl, requestEntity, String.class);
        ExamExportDto result = null;
        String json = responseEntity.getBody();
        // Parsing runs before the status check, so a body with an error status is parsed and then
        // discarded when the check throws.
        try {
            result = JacksonUtil.str2Obj(json, ExamExportDto.class);
        } catch (IOException e) {
            log.error("parse with error", e);
        }
        HttpStatus statusCode = responseEntity.getStatusCode();
        // statusCode.isError() is true for 4xx and 5xx.
        Preconditions.checkArgument(!statusCode.isError(), "下载文件失败");
        log.info("postExportExam resultJson:{}", JacksonUtil.obj2Str(responseEntity.getBody()));
        return result;
    }

    /**
     * Fills one exported item: seq and score from the relation-backed DTO, then content by export
     * type.
     */
    private void fillQuestionMap(ExamQuestionDto questionItem, Map<String, Object> question, Integer exportType) {
        question.put("num", "");
        question.put("seq", questionItem.getSeq());
        question.put("score", questionItem.getScore());

        // Type 1 fills both paper and answer; 2 fills paper only; every other value fills answer
        // only.
        if (Objects.equals(exportType, 1)) {
            // 试卷答案
            questionService.fillExamPaper(questionItem, question);
            questionService.fillAnswer(questionItem, question);
        } else if (Objects.equals(exportType, 2)) {
            // 仅试卷
            questionService.fillExamPaper(questionItem, question);
        } else {
            // 仅答案
            questionService.fillAnswer(questionItem, question);
        }
    }

    /**
     * Recomputes counters for every exam of a business, in batches of 300 ids; for example, 650
     * ids run as 300, 300 and 50.
     */
    @Override
    public void refreshData(ExamRefreshData data) {
        Long bizId = data.getBizId();
        log.info("refreshData bizId: {}", bizId);
        List<Long> examIds = examMapper.queryExamIdsBy(bizId);
        if (CollectionUtils.isEmpty(examIds)) {
            log.info("refreshData query examIds is empty");
            return;
        }
        // Lists.partition returns views over examIds, so each batch is handed to updateStatic
        // without copying.
        Lists.partition(examIds, 300).forEach(ids -> {
            updateStatic(bizId, ids);
        });
    }

    /**
     * Runs refreshData for every business id. A failure in one business is logged and the loop
     * goes on to the next.
     */
    @Override
    public void refreshExamCountData() {
        Set<Long> bizIds = businessCustomerMapper.queryAllBizIds();
        if (CollectionUtils.isEmpty(bizIds)) {
            return;
        }
        for (Long bizId : bizIds) {
            log.info("refreshExamCountData bizId : {}", bizId);
            ExamRefreshData data = new ExamRefreshData();
            data.setBizId(bizId);
            // The per-business catch keeps one failing business from stopping the whole run.
            try {
                refreshData(data);
            } catch (Exception e) {
                log.error("refreshExamCountData bizId: {},  error", bizId, e);
            }
        }
    }

    /**
     * Looks up an exam number by business id and fkId and returns whatever the mapper gives,
     * including nothing.
     */
    @Override
    public ExamFkIdResp queryExamInfo(ExamFkIdReq req) {
        log.info("queryExamInfo: 根据fkId查询, req:{}", req);
        req.validate();
        Long bizId = req.getBizId();
        String fkId = req.getFkId();
        // The business id comes from the request, not from the logged-in user.
        String examNum = examMapper.queryNumByFkId(bizId, fkId);
        ExamFkIdResp resp = new ExamFkIdResp();
        resp.setExamNum(examNum);
        return resp;
    }

    /**
     * Resolves an exam number from fkId and builds a mini-program link that opens SCAN_PAGE_PATH
     * with examNum in the query. It redirects to that link, or writes a plain-text error when no
     * link was generated.
     */
    @Override
    public void getExamNumLink(ExamFkIdReq req, HttpServletResponse response) throws WxErrorException, IOException {
        ExamFkIdResp resp = this.queryExamInfo(req);
        // A blank or missing number stops here with a BusinessException before any link is
        // requested.
        if(StringUtils.isBlank(resp.getExamNum())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有找到试卷编号");
        }
        // 构建请求对象
        GenerateUrlLinkRequest generateUrlLinkRequest = new GenerateUrlLinkRequest();
        // Path and query are set separately; the query is "examNum=" followed by the number.
        generateUrlLinkRequest.setPath(SCAN_PAGE_PATH);
        generateUrlLinkRequest.setQuery("examNum=" + resp.getExamNum());
        String url = "";
        // Link-generation errors are logged and leave url as "", which leads to the text error
        // response.
        try {
            url = miniAppService.generateUrlLink(generateUrlLinkRequest);
        } catch (Exception e) {
            log.error("获取小程序链接发成错误", e);
        }

        log.info("getExamNumLink url: {}", url);
        if (StringUtils.isNotBlank(url)) {
            // No-cache headers keep clients from reusing an old redirect, so each request goes
            // through link generation again.
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "0");
            response.sendRedirect(url);
        } else {
            // Without a link, the response is a plain-text message instead of an error status.
            response.setContentType("text/plain");
            response.getWriter().write("获取小程序URL发生错误");
        }
    }

    /**
     * Sets an exam's shelf status to the request value, recording the operator and time; any
     * existing exam number is accepted.
     */
    @Override
    public void updateExamShelfStatus(ExamShelfStatusReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("updateExamShelfStatus userId: {}, req:{}", userInfo.getId(), JSON.toJSONString(req));
        req.validate();
        Exam exam = examMapper.queryByNum(req.getExamNum());
        if (exam == null) {
            log.info("根据num:{}未查询到试卷", req.getExamNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "试卷不存在");
        }
        // The status value is stored as given; req.validate() above is the only check on it.
        exam.setShelfStatus(req.getStatus());
        exam.setUpdateBy(userInfo.getId());
        exam.setUpdateTime(LocalDateTime.now());
        examMapper.updateById(exam);
    }

    /**
     * Sets whether the explanations are public for an exam, recording the operator and time;
     * validation runs before the user lookup.
     */
    @Override
    public void updatePublicExplanationStatus(ExamPublicExplanationStatusReq req) {
        req.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("updatePublicExplanationStatus userId: {}, req:{}", userInfo.getId(), JSON.toJSONString(req));
        Exam exam = examMapper.queryByNum(req.getExamNum());
        if (exam == null) {
            log.info("根据num:{}未查询到试卷", req.getExamNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "试卷不存在");
        }
        // The status value is stored as given after validation.
        exam.setPublicExplanationStatus(req.getStatus());
        exam.setUpdateBy(userInfo.getId());
        exam.setUpdateTime(LocalDateTime.now());
        examMapper.updateById(exam);
    }

    /**
     * Recomputes class-exam ranks for class exams created since startDate, or in the last 30 days
     * when startDate is null. Class exam ids are handled in batches of 10; for example, 25 ids run
     * as 10, 10 and 5. Each batch ranks results per class exam and upserts one rank row per result
     * row.
     */
    @Override
    public void updateClassExamRank(Date startDate) {
        log.info("start updateClassExamRank");

        // The default window start is now minus 30 calendar days.
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DATE, -30);
        // 默认拉取近30天的班级考试
        Date pullStartDate = calendar.getTime();
        // A caller-supplied start date replaces the 30-day default.
        if (startDate != null) {
            pullStartDate = startDate;
        }
        Date pullEndDate = new Date();

        // 获取时间区间内需要计算排名的班级考试
        List<ClassExam> classExams = classExamMapper.queryRecentListByCreateTime(pullStartDate);
        // No class exams in the window means no queries and no writes.
        if (CollectionUtils.isEmpty(classExams)) {
            return;
        }

        List<Long> classExamIds = classExams.stream().map(ClassExam::getId).collect(Collectors.toList());

        // Each batch loads all results of up to 10 class exams in one query, groups them by class
        // exam and ranks each group separately, so ranks never mix exams.
        Lists.partition(classExamIds, 10).forEach(subClassExamIds -> {
            // 获取班级考试答案和得分
            List<ExamResult> examResults = examResultMapper.queryByClassExamIds(subClassExamIds);
            // 按班级考试维度分组
            Map<Long, List<ExamResult>> classExamId2ExamResult = examResults.stream().collect(Collectors.groupingBy(ExamResult::getClassExamId));
            // 待批量插入数据集
            List<StuClassExamRank> stuClassExamRanks = Lists.newArrayList();
            // 遍历计算每个班级考试的学生分数的排名
            for (Map.Entry<Long, List<ExamResult>> entry : classExamId2ExamResult.entrySet()) {
                // Ranks are computed per user within one class exam; see getRankMap.
                Map<Long, Integer> stuRankMap = getRankMap(entry.getValue());
                entry.getValue().forEach(item -> {
                    StuClassExamRank stuClassExamRank = new StuClassExamRank();
                    stuClassExamRank.setClassExamId(item.getClassExamId());
                    stuClassExamRank.setUserId(item.getUserId());
                    stuClassExamRank.setBizId(item.getBizId());
                    // Operator ids are fixed at -1, not taken from a user; create and update time
                    // are both now.
                    stuClassExamRank.setUpdateBy(-1L);
                    stuClassExamRank.setUpdateTime(new Date());
                    stuClassExamRank.setCreateBy(-1L);
                    stuClassExamRank.setCreateTime(new Date());
                    // A result with a null score, or a score with no rank, is written without a
                    // rank.
                    if (stuRankMap.get(item.getUserId()) != null) {
                        stuClassExamRank.setRank(stuRankMap.get(item.getUserId()));
                    }
                    stuClassExamRanks.add(stuClassExamRank);
                });
            }
            if (CollectionUtils.isNotEmpty(stuClassExamRanks)) {
                // One upsert per batch of 10 class exams.
                stuClassExamRankMapper.batchInsertOrUpdate(stuClassExamRanks);
            }
        });
    }

    /**
     * Recomputes ranks for one class exam. With a null id it requires a logged-in user and
     * recomputes every class exam from the last five years through updateClassExamRank.
     */
    @Override
    public void updateClassExamRankByClassExamId(Long classExamId) {
        log.info("updateClassExamRankByClassExamId  classExamId: {}", classExamId);

        // The null-id path covers a far larger window than the 30-day default.
        if (classExamId == null) {
            // 未指定班级考试时，拉取近5年的班级考试
            LoginUtils.getCurrentUser();
            Date currentDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // Five calendar years back from now.
            calendar.add(Calendar.YEAR, -5);
            updateClassExamRank(calendar.getTime());
            return;
        }

        // A missing class exam throws BusinessException.
        ClassExam classExam = classExamMapper.selectById(classExamId);
        if (classExam == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级考试不存在");
        }

        // Results are read with the class exam's own business id.
        List<ExamResult> examResultList = examResultMapper.queryResultByClassExamId(classExam.getBizId(), classExam.getId());
        // 计算每个班级考试的学生分数的排名

        Map<Long, Integer> stuRankMap = getRankMap(examResultList);

        // One rank row per result row, built the same way as in updateClassExamRank.
        List<StuClassExamRank> stuClassExamRanks = Lists.newArrayList();
        examResultList.forEach(item -> {
            StuClassExamRank stuClassExamRank = new StuClassExamRank();
            stuClassExamRank.setClassExamId(item.getClassExamId());
            stuClassExamRank.setUserId(item.getUserId());
            stuClassExamRank.setBizId(item.getBizId());
            stuClassExamRank.setUpdateBy(-1L);
            stuClassExamRank.setUpdateTime(new Date());
            stuClassExamRank.setCreateBy(-1L);
            stuClassExamRank.setCreateTime(new Date());
            if (stuRankMap.get(item.getUserId()) != null) {
                stuClassExamRank.setRank(stuRankMap.get(item.getUserId()));
            }
            stuClassExamRanks.add(stuClassExamRank);
        });
        // Nothing is written when the class exam has no results.
        if (CollectionUtils.isNotEmpty(stuClassExamRanks)) {
            stuClassExamRankMapper.batchInsertOrUpdate(stuClassExamRanks);
        }
    }

    /**
     * Maps user id to rank for one class exam's results. Ranks come from
     * FormatUtils.getRankByScore over the non-null scores. Results with null scores are left out;
     * if a user has several results, the last one in list order sets that user's rank.
     */
    private Map<Long, Integer> getRankMap(List<ExamResult> list) {
        // Null or empty input returns an immutable empty map.
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }

        // Only non-null scores are passed to the ranking, so null scores neither get a rank nor
        // change anyone else's.
        List<BigDecimal> scoreList = Lists.newArrayList();
        for (ExamResult result : list) {
            if (result.getExamScore() != null) {
                scoreList.add(result.getExamScore());
            }
        }
        // The ranking is keyed by score value, so equal scores share whatever rank FormatUtils
        // assigns to that value.
        Map<BigDecimal, Integer> rankMap = FormatUtils.getRankByScore(scoreList);
        Map<Long, Integer> resultMap = Maps.newHashMap();
        // Joins each result back to its rank by its own score.
        for (ExamResult result : list) {
            if (result.getExamScore() != null) {
                Integer rank = rankMap.get(result.getExamScore());
                if (rank != null) {
                    // A later result for the same user replaces the earlier entry.
                    resultMap.put(result.getUserId(), rank);
                }
            }
        }
        return resultMap;
    }
}
