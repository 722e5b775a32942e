/*
 * Links exams to classes and manages the per-student results that hang off each link. Assigning an
 * exam creates a ClassExam row, then one ExamResult per current class student and the knowledge
 * statistics for that class exam; homework assignments also push a notice to each student.
 * Teachers can remark on or star a single result, switch a class exam's public explanation status,
 * and read a student's per-question explanations and answers. A spreadsheet import checks the
 * sheet against the exam, reads one row per ticket number, writes row errors into the workbook,
 * sends each student's answers as a Kafka message and uploads the annotated workbook. Maintenance
 * methods recompute score statistics page by page and backfill ExamResult rows for students who
 * join a class later; the methods driven by the current user start with baseValidate and scope
 * lookups to that user's business id.
 */
package cn.mirevo.teach.assistant.classmanager.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerMessage;
import cn.mirevo.teach.assistant.answer.req.AnswerItemDto;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.classmanager.dto.ClassExamImportDto;
import cn.mirevo.teach.assistant.classmanager.dto.ExamAnswerImportResp;
import cn.mirevo.teach.assistant.classmanager.dto.ExamImportItemDto;
import cn.mirevo.teach.assistant.classmanager.dto.OrderJoinClassDto;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamAddReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamDetailReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamListReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamUpdatePublicExplanationStatusReq;
import cn.mirevo.teach.assistant.classmanager.req.TeacherHandleReq;
import cn.mirevo.teach.assistant.classmanager.resp.ClassExamListResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassExamStuDetailResp;
import cn.mirevo.teach.assistant.classmanager.resp.QuestionExplainResp;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamService;
import cn.mirevo.teach.assistant.dao.dto.ClassExamParams;
import cn.mirevo.teach.assistant.dao.dto.ClassExamQueryDto;
import cn.mirevo.teach.assistant.dao.dto.ClassExamStaticDto;
import cn.mirevo.teach.assistant.dao.dto.ExamResultScoreDto;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.StuQuestionExplain;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamTicketMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuQuestionExplainMapper;
import cn.mirevo.teach.assistant.enums.ClassExamType;
import cn.mirevo.teach.assistant.enums.ExamStatusEnum;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeStaticService;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.assistant.system.enums.MsgContentEnum;
import cn.mirevo.teach.assistant.system.service.OfficialPushService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.AliyunOssUtils;
import cn.mirevo.teach.common.utils.DateUtil;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.KafkaClientUtils;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.trade.service.TradeClassService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClassExamServiceImpl implements ClassExamService {
    private static final Logger log = LoggerFactory.getLogger(ClassExamServiceImpl.class);

    @Autowired
    private ClassExamMapper classExamMapper;
    @Autowired
    private ExamResultMapper examResultMapper;
    @Autowired
    private ExamMapper examMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ExamQuestionsRelMapper examQuestionsRelMapper;
    @Autowired
    private StuQuestionExplainMapper stuQuestionExplainMapper;
    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private TradeClassService tradeClassService;
    @Autowired
    private KafkaClientUtils kafkaClient;
    @Autowired
    private EsService esService;
    @Autowired
    private ExamTicketMapper examTicketMapper;
    @Autowired
    private OfficialPushService pushService;
    @Autowired
    private QuestionKnowledgeRelMapper questionKnowledgeRelMapper;
    @Autowired
    private QuestionService questionService;
    @Autowired
    private KnowledgeStaticService knowledgeStaticService;
    @Autowired
    private ExamUsageService examUsageService;

    /**
     * Kafka topic that toKafka sends each imported student's AnswerMessage to.
     */
    @Value("${kafka.topic.answerMsg}")
    private String topic;
    /**
     * MessageFormat pattern for the homework notice link; handleAdd passes the student's
     * ExamResult num as argument {0}. The trailing colon in the placeholder gives an empty default
     * when the property is absent.
     */
    @Value("${notice.pagePath.homework:}")
    private String homeworkPagePath;
    /**
     * MessageFormat pattern for the teacher feedback link; teacherRemark passes the ExamResult num
     * as argument {0}.
     */
    @Value("${notice.pagePath.teacherFeedback:}")
    private String teacherFeedbackPagePath;

    /**
     * Relative to the process working directory. importExcel writes the annotated workbook here
     * before uploading it and deletes the file in its finally block.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/exam_answer";
    /**
     * Expected text of the first header cell; checkImport compares it exactly against column 0.
     */
    private static final String[] HEADER_CELL_STR = new String[]{"考号"};
    /**
     * Subtracted from the sheet's physical row count to get the number of data rows, both for the
     * size limit and for readExcel's loop bound.
     */
    private static final int HEADER_ROWS = 1;
    /**
     * Upper bound on data rows per import: a sheet with 5001 physical rows (header plus 5000)
     * passes, while 5002 is rejected in checkImport.
     */
    private static final int MAX_ROWS = 5000;

    /**
     * With a non-empty examNums list, each number is written into the same request through
     * setExamNum and handleAdd runs once per number; otherwise the request's single examNum is
     * used. Because all of this runs inside add's transaction, an exception for any number, such
     * as an exam already in the class, rolls back the class exams inserted for earlier numbers in
     * the same call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(ClassExamAddReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},userId:{},req:{}", bizId, userId, req);

        if (CollectionUtils.isNotEmpty(req.getExamNums())) {
            for (String examNum : req.getExamNums()) {
                req.setExamNum(examNum);
                handleAdd(req);
            }
        } else {
            handleAdd(req);
        }
    }

    /**
     * Resolves the exam by number and the class by code, refuses a second assignment of the same
     * exam to the same class, and only then inserts. The insert must come first because both the
     * ExamResult rows and the knowledge statistics reference the generated classExamId.
     */
    @Transactional(rollbackFor = Exception.class)
    public void handleAdd(ClassExamAddReq req) {
        // Runs per exam number, so every value that add writes into the request is validated
        // separately.
        req.validate();

        // Repeated here so that a direct call to this public method also requires a logged-in user
        // with a business id.
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},userId:{},req:{}", bizId, userId, req);

        Exam exam = examMapper.queryByNum(req.getExamNum());
        if (exam == null) {
            log.info("add: 根据examNum查询不到记录, bizId:{}, examNum:{}", bizId, req.getExamNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "考试id参数异常");
        }
        Long examId = exam.getId();

        // getIdByNum returns a code-to-id map; an empty map means the class code is unknown and
        // the request is rejected.
        Map<String, Long> classIdNumMap = tradeClassService.getIdByNum(Lists.newArrayList(req.getClassCode()));
        if (MapUtils.isEmpty(classIdNumMap)) {
            log.info("add: 根据classCode查询不到记录, bizId:{}, classCode:{}", bizId, req.getClassCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级编码参数异常");
        }
        Long classId = classIdNumMap.get(req.getClassCode());

        // Student set is read once at assignment time; students who join afterwards get their
        // ExamResult rows through handleOrderJoinClassMsg or fixStudentExamResult.
        Set<Long> studentIds = tradeClassService.getStuIdsByClassIds(bizId, Lists.newArrayList(classId));
        log.info("add: 当前班级学员, bizId:{}, classId:{}, studentIds:{}", bizId, classId, studentIds);

        // Duplicate check is scoped by business, class and exam, and the error message names the
        // exam.
        ClassExam classExam = classExamMapper.selectByClassAndExam(bizId, classId, examId);
        if (classExam != null) {
            log.info("add: 试卷已添加, bizId:{}, req:{}", bizId, req);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "试卷【" + exam.getExamName() + "】已在当前班级存在");
        }

        // getId is read right after insert, so the mapper insert must fill the generated id back
        // into newClassExam.
        ClassExam newClassExam = toClassExam(bizId, userId, classId, examId, req.getType(), req.getDeadline());
        classExamMapper.insert(newClassExam);
        Long classExamId = newClassExam.getId();

        // A class with no students still gets its ClassExam row, just no results.
        if (CollectionUtils.isNotEmpty(studentIds)) {
            insertExamResultToDb(bizId, userId, classId, examId, classExamId, studentIds);
        }

        // Knowledge statistics for the new class exam are built from the exam's
        // question-to-knowledge relations and stored through insertOrUpdate.
        List<QuestionKnowledgeRel> questionKnowledgeRels = questionKnowledgeRelMapper.queryByExamId(examId);
        List<KnowledgeStatic> knowledgeStaticList = questionService.collectKnowledgeStatic(userId, bizId, classExamId, questionKnowledgeRels);
        knowledgeStaticService.insertOrUpdate(knowledgeStaticList);

        // Notices go out only when the type equals HOMEWORK's value and the class has students;
        // other types stop after the statistics.
        if (ClassExamType.HOMEWORK.getValue() == req.getType().intValue() && CollectionUtils.isNotEmpty(studentIds)) {
            // Deadline rendered as month/day hour:minute text; it is the single template argument
            // of the notice.
            String deadline = DateUtil.dateToDateString(req.getDeadline(), "MM月dd日 HH:mm");
            // Maps each student id to the num of the ExamResult inserted above. A student missing
            // from the map still receives the notice, only with an empty page path.
            Map<Long, String> examResultStuMap = examResultMapper.queryStuId2NumBy(bizId, examId, classExamId, studentIds);
            for (Long stuId : studentIds) {
                String examResultNum = examResultStuMap.get(stuId);
                String pagePath = "";
                if (StringUtils.isNotBlank(examResultNum)) {
                    pagePath = MessageFormat.format(homeworkPagePath, examResultNum);
                }
                // Each push has its own try/catch, so a failing push is only logged: it neither
                // stops the remaining students' notices nor rolls back the inserts.
                try {
                    pushService.push(bizId, Lists.newArrayList(stuId), MsgContentEnum.ASSIGNMENT_SUBMISSION_CONTENT,
                            Lists.newArrayList(deadline), pagePath);
                } catch (Exception e) {
                    log.error("发作业通知异常, e = ", e);
                }
            }
        }
    }

    /**
     * Builds one ExamResult per student and inserts them in batches of 200; for example 450
     * students become three batchInsert calls of 200, 200 and 50 rows.
     */
    private void insertExamResultToDb(Long bizId, Long userId, Long classId, Long examId, Long classExamId, Set<Long> studentIds) {
        List<ExamResult> examResultList = Lists.newArrayList();
        for (Long stuId : studentIds) {
            ExamResult result = toExamResult(bizId, userId, classId, examId, stuId, classExamId);
            examResultList.add(result);
        }
        Lists.partition(examResultList, 200).forEach(list -> {
            examResultMapper.batchInsert(list);
        });
    }

    /**
     * Gets a fresh num from idGen, marks the row not deleted, and stamps create and update with
     * the same user and the same timestamp. The id is left unset for the insert to fill.
     */
    public ClassExam toClassExam(Long bizId, Long userId, Long classId, Long examId, Integer type, Date deadline) {
        ClassExam classExam = new ClassExam();
        classExam.setBizId(bizId);
        classExam.setNum(idGen.getNum());
        Date current = new Date();
        classExam.setIsDeleted(NumberUtils.INTEGER_ZERO);
        classExam.setCreateBy(userId);
        classExam.setCreateTime(current);
        classExam.setUpdateBy(userId);
        classExam.setUpdateTime(current);
        classExam.setClassId(classId);
        classExam.setExamId(examId);
        classExam.setType(type);
        classExam.setDeadline(deadline);
        return classExam;
    }

    /**
     * New results start with status NO_SCAN, empty teacher and student remarks and isStar 0, all
     * stamped with the assigning user and the current time.
     */
    public ExamResult toExamResult(Long bizId, Long userId, Long classId, Long examId, Long stuId, Long classExamId) {
        ExamResult result = new ExamResult();
        result.setNum(idGen.getNum());
        result.setBizId(bizId);
        result.setClassId(classId);
        result.setUserId(stuId);
        result.setExamId(examId);
        result.setExamStatus(ExamStatusEnum.NO_SCAN.getValue());
        result.setClassExamId(classExamId);
        result.setTeacherRemark("");
        result.setStudentRemark("");
        result.setIsStar(0);
        Date current = new Date();
        result.setIsDeleted(NumberUtils.INTEGER_ZERO);
        result.setCreateBy(userId);
        result.setCreateTime(current);
        result.setUpdateBy(userId);
        result.setUpdateTime(current);
        return result;
    }

    /**
     * Lists the class exams of one class, resolved from the class code, filtered by the optional
     * type, exam name, usage number and expiry flag, and paged when a page DTO is given. The
     * paging counts are written back into the request's page DTO.
     */
    @Override
    public List<ClassExamListResp> list(ClassExamListReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("list: 班级试卷列表，bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();

        Map<String, Long> classIdNumMap = tradeClassService.getIdByNum(Lists.newArrayList(req.getClassCode()));
        if (MapUtils.isEmpty(classIdNumMap)) {
            log.info("list: 根据classCode查询不到记录, bizId:{}, classCode:{}", bizId, req.getClassCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级编码参数异常");
        }
        Long classId = classIdNumMap.get(req.getClassCode());

        ClassExamParams params = new ClassExamParams();
        params.setBizId(bizId);
        params.setClassId(classId);
        // Type and name are set only when supplied; a blank name is not used as a filter.
        if (req.getType() != null) {
            params.setType(req.getType());
        }
        if (StringUtils.isNotBlank(req.getName())) {
            params.setExamName(req.getName());
        }
        params.setPageDto(req.getPageDto());
        params.setIsQueryExpired(req.getIsQueryExpired());

        // An unknown usage number yields an empty list rather than dropping the filter; when
        // several ids come back, only the first one is used.
        if (StringUtils.isNotBlank(req.getUsageNum())) {
            List<Long> usageIds = examUsageService.queryIdByNums(Collections.singleton(req.getUsageNum()));
            if (CollectionUtils.isEmpty(usageIds)) {
                log.info("根据usageNum:{}未查询到记录", req.getUsageNum());
                return Collections.emptyList();
            }
            params.setUsageId(usageIds.get(0));
        }

        List<ClassExamQueryDto> queryDtos = classExamMapper.queryListByParams(params);
        if (CollectionUtils.isEmpty(queryDtos)) {
            log.info("queryListByParams queryDtos is empty");
            return Collections.emptyList();
        }

        // Totals are looked up per distinct exam id, so two class exams sharing one exam show the
        // same total answer count.
        Set<Long> examIds = queryDtos.stream().map(ClassExamQueryDto::getExamId).collect(Collectors.toSet());
        log.info("queryDtos examIds: {}", examIds);
        Map<Long, Integer> examTotalMap = examResultMapper.queryExamTotal(bizId, examIds);

        if (CollectionUtils.isEmpty(queryDtos)) {
            log.info("list: 根据条件查询无班级试卷，bizId:{}, params:{}", bizId, params);
            return Collections.emptyList();
        }

        // Count and current page size are filled only when paging was requested: count is the
        // total number of matches, curPageCount the number of rows in this page.
        if (req.getPageDto() != null) {
            int count = classExamMapper.countListByParams(params);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(queryDtos.size());
        }

        List<ClassExamListResp> respList = Lists.newArrayList();
        for (ClassExamQueryDto queryDto : queryDtos) {
            ClassExamListResp resp = new ClassExamListResp();
            resp.setNum(queryDto.getNum());
            resp.setExamNum(queryDto.getExamNum());
            resp.setName(queryDto.getName());
            resp.setAnswerCount(queryDto.getAnswerCount());
            // Map.get returns null for an exam id absent from examTotalMap, so totalAnswerCount
            // stays null for it.
            resp.setTotalAnswerCount(examTotalMap.get(queryDto.getExamId()));
            resp.setUsageName(queryDto.getUsageName());
            resp.setUsageNum(queryDto.getUsageNum());
            resp.setType(queryDto.getType());
            resp.setPublicExplanationStatus(queryDto.getPublicExplanationStatus());
            // typeDesc stays unset when the stored type matches no ClassExamType.
            ClassExamType classExamType = ClassExamType.get(queryDto.getType());
            if (classExamType != null) {
                resp.setTypeDesc(classExamType.getDesc());
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Preconditions.checkArgument throws IllegalArgumentException with the given message when
     * there is no current user or the user has no business id.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        return currentUserInfo;
    }

    /**
     * Aggregates the exam results of each given class exam through statistic and writes the
     * figures back in batches of 20. Each ClassExam sent to batchUpdate carries only its id and
     * the statistic fields. An empty or null id collection returns before any query.
     */
    @Override
    public void updateStatic(Long bizId, Collection<Long> classExamIds) {
        log.info("updateStatic with bizId={}, classExamIds={}", bizId, classExamIds);
        if (CollectionUtils.isEmpty(classExamIds)) {
            return;
        }

        List<ClassExamStaticDto> classExamStaticDtos = examResultMapper.statistic(classExamIds);
        List<ClassExam> classExams = classExamStaticDtos.stream().map(a -> {
            ClassExam classExam = new ClassExam();
            classExam.setId(a.getClassExamId());
            classExam.setExamCount(a.getExamCount());
            classExam.setAverageScore(a.getAverageScore());
            classExam.setMaxScore(a.getMaxScore());
            classExam.setMinScore(a.getMinScore());
            classExam.setRightRate(a.getRightRate());
            return classExam;
        }).collect(Collectors.toList());

        for (List<ClassExam> exams : Lists.partition(classExams, 20)) {
            classExamMapper.batchUpdate(exams);
        }
    }

    /**
     * An unknown result num returns quietly, while a result that belongs to another business
     * throws. The remark is saved first and the feedback notice is sent afterwards.
     */
    @Override
    public void teacherRemark(TeacherHandleReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("teacherRemark: bizId:{},userId:{},req:{}", bizId, userId, req);
        // Both the result num and the remark text must be non-empty, otherwise
        // IllegalArgumentException is thrown.
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getNum()), "num不能为空");
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getRemark()), "老师评价不能为空");

        ExamResult examResult = examResultMapper.queryResultByNum(req.getNum());
        if (examResult == null) {
            log.info("teacherRemark get examResult is null, num: {}", req.getNum());
            return;
        }
        if (!Objects.equals(examResult.getBizId(), bizId)) {
            log.warn("teacherRemark: examResult不属于当前商户, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "考试结果不属于当前商户");
        }

        examResult.setTeacherRemark(req.getRemark());
        examResult.setUpdateBy(userId);
        examResult.setUpdateTime(new Date());
        examResultMapper.updateById(examResult);

        List<Long> stuIds = Lists.newArrayList(examResult.getUserId());
        // A failing push is only logged; the saved remark stays in place.
        try {
            String pagePath = MessageFormat.format(teacherFeedbackPagePath, examResult.getNum());
            pushService.push(bizId, stuIds, MsgContentEnum.TEACHER_FEEDBACK_CONTENT, Lists.newArrayList(), pagePath);
        } catch (Exception e) {
            log.error("老师评价发通知异常, e = ", e);
        }
    }

    /**
     * Looks up the class exam by num, returns quietly when none exists, throws when it belongs to
     * another business, and otherwise stores the requested status with the current user and time.
     */
    @Override
    public void updatePublicExplanationStatus(ClassExamUpdatePublicExplanationStatusReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long userId = currentUserInfo.getId();
        log.info("updatePublicExplanationStatus: {}, userId: {}",  JSON.toJSONString(req), userId);

        ClassExam classExam = classExamMapper.selectByNum(req.getNum());
        if (classExam == null) {
            log.info("updatePublicExplanationStatus num is null, num: {}", req.getNum());
            return;
        }
        if (!Objects.equals(classExam.getBizId(), currentUserInfo.getBizId())) {
            log.warn("updatePublicExplanationStatus: classExam不属于当前商户, bizId:{}, num:{}", currentUserInfo.getBizId(), req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级试卷不属于当前商户");
        }

        classExam.setUpdateBy(userId);
        classExam.setUpdateTime(new Date());
        classExam.setPublicExplanationStatus(req.getStatus());
        classExamMapper.updateById(classExam);
    }

    /**
     * Like teacherRemark but stores the star value from the request and sends no notice. A null
     * star is rejected before any lookup.
     */
    @Override
    public void teacherStar(TeacherHandleReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("teacherPraise: bizId:{},userId:{},req:{}", bizId, userId, req);
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getNum()), "num不能为空");
        Preconditions.checkArgument(req.getStar() != null, "老师点赞不能为空");

        ExamResult examResult = examResultMapper.queryResultByNum(req.getNum());
        if (examResult == null) {
            log.info("teacherPraise get examResult is null, num: {}", req.getNum());
            return;
        }
        if (!Objects.equals(examResult.getBizId(), bizId)) {
            log.warn("teacherPraise: examResult不属于当前商户, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "考试结果不属于当前商户");
        }

        examResult.setIsStar(req.getStar());
        examResult.setUpdateBy(userId);
        examResult.setUpdateTime(new Date());
        examResultMapper.updateById(examResult);
    }

    /**
     * Returns null both for an unknown num and for a result of another business, so callers cannot
     * tell the two apart. The response reuses TeacherHandleReq to carry the num, the saved remark
     * and the star flag.
     */
    @Override
    public TeacherHandleReq classExamTeacherHandleDetail(TeacherHandleReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("classExamTeacherHandleDetail: bizId:{},userId:{},req:{}", bizId, userId, req);
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getNum()), "num不能为空");

        ExamResult examResult = examResultMapper.queryResultByNum(req.getNum());
        if (examResult == null || !Objects.equals(examResult.getBizId(), bizId)) {
            log.info("classExamTeacherHandleDetail get examResult is null, num: {}", req.getNum());
            return null;
        }

        TeacherHandleReq resp = new TeacherHandleReq();
        resp.setNum(req.getNum());
        resp.setRemark(examResult.getTeacherRemark());
        resp.setStar(examResult.getIsStar());
        return resp;
    }

    /**
     * Builds one entry per question relation of the result's exam, in the order the relations come
     * back. Each entry takes its seq from the relation, its num from the questions table, the
     * student's explanation and picture URLs from the explanation table, and the answer from the
     * answer search index. Null is returned for an unknown num, another business's result, or an
     * exam without questions.
     */
    @Override
    public ClassExamStuDetailResp classExamStuDetail(ClassExamDetailReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("classExamStuDetail: bizId:{},userId:{},req:{}", bizId, userId, req);
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getNum()), "num不能为空");

        ExamResult examResult = examResultMapper.queryResultByNum(req.getNum());
        if (examResult == null || !Objects.equals(examResult.getBizId(), bizId)) {
            log.info("classExamStuDetail get examResult is null, num: {}", req.getNum());
            return null;
        }

        List<ExamQuestionsRel> examQuestionsRels = examQuestionsRelMapper.queryByExamId(examResult.getExamId());
        if (CollectionUtils.isEmpty(examQuestionsRels)) {
            return null;
        }

        List<Long> qIds = examQuestionsRels.stream().map(ExamQuestionsRel::getQuestionId).collect(Collectors.toList());
        List<Questions> questions = questionsMapper.queryListByIds(qIds);
        // Collectors.toMap throws IllegalStateException if two questions share an id; the same
        // holds for the explanation and answer maps below.
        Map<Long, String> questionMap = questions.stream().collect(Collectors.toMap(Questions::getId, Questions::getNum));

        // Explanations are those of the student who owns this result, limited to this exam's
        // question ids.
        List<StuQuestionExplain> stuQuestionExplains = stuQuestionExplainMapper.queryExplainsBy(bizId, examResult.getUserId(), qIds);
        Map<Long, StuQuestionExplain> explainMap = stuQuestionExplains.stream()
                .collect(Collectors.toMap(StuQuestionExplain::getQuestionId, a -> a));

        // Narrows the answer search to this one student, class exam and exam, so each question id
        // should match at most one answer.
        UserKnowledgeReq userKnowledgeReq = new UserKnowledgeReq();
        userKnowledgeReq.setBizId(bizId);
        userKnowledgeReq.setUserIds(Lists.newArrayList(examResult.getUserId()));
        userKnowledgeReq.setClassExamIds(Lists.newArrayList(examResult.getClassExamId()));
        userKnowledgeReq.setExamIds(Lists.newArrayList(examResult.getExamId()));
        List<AnswerEsModel> answerEsModels = answerEsService.queryModelByParam(userKnowledgeReq);
        // An empty result is only logged; the loop below then leaves every answer unset.
        if (CollectionUtils.isEmpty(answerEsModels)) {
            log.info("classExamStuDetail query answerEsModels is empty");
        }

        Map<Long, AnswerEsModel> answerEsModelMap = answerEsModels.stream()
                .collect(Collectors.toMap(AnswerEsModel::getQuestionId, a -> a));

        ClassExamStuDetailResp resp = new ClassExamStuDetailResp();
        resp.setStuExamRemark(examResult.getStudentRemark());
        List<QuestionExplainResp> explainResps = Lists.newArrayList();

        for (ExamQuestionsRel questionsRel : examQuestionsRels) {
            Long qId = questionsRel.getQuestionId();
            // questionNum is null when a related question has no row in the questions table.
            String questionNum = questionMap.get(qId);

            StuQuestionExplain explain = explainMap.get(qId);
            AnswerEsModel answerEsModel = answerEsModelMap.get(qId);

            QuestionExplainResp questionExplainResp = new QuestionExplainResp();
            questionExplainResp.setSeq(questionsRel.getSeq());
            questionExplainResp.setNum(questionNum);
            // Questions without an explanation or an answer still appear, with only seq and num
            // filled.
            if (explain != null) {
                String stuExplanation = explain.getExplainStr();
                String urls = explain.getUrls();
                questionExplainResp.setStuExplanation(stuExplanation);
                questionExplainResp.setPicUrls(urls);
            }
            if (answerEsModel != null) {
                questionExplainResp.setAnswer(answerEsModel.getAnswer());
            }

            explainResps.add(questionExplainResp);
        }
        resp.setExplainResps(explainResps);
        return resp;
    }

    /**
     * The class exam must exist and belong to the caller's business. The workbook is checked, read
     * and turned into Kafka messages; readExcel also writes an error column into it, which is why
     * the workbook is saved only afterwards. It is saved to a timestamped file, uploaded, and the
     * URL returned, and the local file is deleted in the finally block whether or not the upload
     * succeeded.
     */
    @Override
    public ExamAnswerImportResp importExcel(InputStream inputStream, String num) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("importExcel: bizId:{},userId:{},num:{}", bizId, userId, num);
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");

        ClassExam classExam = classExamMapper.selectByNum(num);
        if (classExam == null || !Objects.equals(classExam.getBizId(), bizId)) {
            log.warn("importExcel: 根据num查询不到班级试卷, bizId:{}, num:{}", bizId, num);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无法查询到班级试卷");
        }
        ExamAnswerImportResp importResp = new ExamAnswerImportResp();
        File importFile = null;
        try {
            Workbook workbook = create(inputStream);
            checkImport(workbook, classExam);
            List<ClassExamImportDto> resultList = readExcel(workbook);
            // An empty result list skips sending but still saves and uploads the annotated
            // workbook.
            if (CollectionUtils.isNotEmpty(resultList)) {
                handleImportResult(bizId, classExam, resultList);
            }

            File dir = new File(IMPORT_FILE_DIR);
            // mkdirs creates missing parent directories as well; its return value is not checked.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Millisecond timestamp in the file name keeps files of separate imports apart in the
            // shared directory.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
            String fileName = IMPORT_FILE_DIR + "/" + simpleDateFormat.format(new Date()) + "_模考成绩导入结果.xlsx";
            importFile = new File(fileName);
            // try-with-resources closes the stream even when write throws, so the finally block
            // can delete the file.
            try (OutputStream outputStream = new FileOutputStream(importFile)) {
                workbook.write(outputStream);
            }

            String fileUrl = AliyunOssUtils.uploadFile(importFile);
            importResp.setFileUrl(fileUrl);
        } catch (Exception e) {
            log.error("importExcel: 模考成绩导入异常， e: ", e);
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不支持当前文件格式");
        } finally {
            if (importFile != null && importFile.exists()) {
                if (importFile.delete()) {
                    log.info("文件:{}删除成功", importFile.getAbsolutePath());
                } else {
                    log.info("文件:{}删除失败", importFile.getAbsolutePath());
                }
            }
        }
        return importResp;
    }

    /**
     * Recomputes score statistics page by page, 200 class exams at a time, starting from id 0 and
     * counting only results in COMMIT status. The last id of each page is the lower bound for the
     * next query, so the loop depends on pages returned in ascending id order and ends when a page
     * comes back empty.
     */
    @Override
    public void refreshClassExamScore(Collection<Long> classExamIds) {
        log.info("refreshClassExamScore,classExamIds:{}", classExamIds);
        Long maxId = NumberUtils.LONG_ZERO;
        int pageSize = 200;
        List<ClassExam> classExams = classExamMapper.queryByMaxId(maxId, pageSize, classExamIds);
        while (CollectionUtils.isNotEmpty(classExams)) {
            List<Long> pagedClassExamIds = classExams.stream().map(ClassExam::getId).collect(Collectors.toList());
            List<ExamResultScoreDto> examResultScoreDtos = examResultMapper.queryScoreInfoByClassExamIds(pagedClassExamIds, ExamStatusEnum.COMMIT.getValue());
            // Keyed by class exam id; a duplicate class exam id in the score query makes toMap
            // throw IllegalStateException.
            Map<Long, ExamResultScoreDto> classExamId2ScoreMap = examResultScoreDtos.stream().collect(Collectors.toMap(ExamResultScoreDto::getClassExamId, Functions.identity()));
            for (ClassExam classExam : classExams) {
                ExamResultScoreDto examResultScoreDto = classExamId2ScoreMap.get(classExam.getId());
                // A class exam without committed results gets all five statistic fields set to
                // null before the batch update.
                if (Objects.isNull(examResultScoreDto)) {
                    classExam.setExamCount(null);
                    classExam.setMaxScore(null);
                    classExam.setMinScore(null);
                    classExam.setAverageScore(null);
                    classExam.setRightRate(null);
                    continue;
                }
                classExam.setExamCount(examResultScoreDto.getExamCount());
                classExam.setMaxScore(examResultScoreDto.getMaxScore());
                classExam.setMinScore(examResultScoreDto.getMinScore());
                classExam.setAverageScore(examResultScoreDto.getAverageScore());
                classExam.setRightRate(examResultScoreDto.getRightRate());
            }
            classExamMapper.batchUpdateScoreInfo(classExams);

            // update maxId;
            maxId = classExams.get(classExams.size() - 1).getId();
            classExams = classExamMapper.queryByMaxId(maxId, pageSize, classExamIds);
        }
    }

    /**
     * Creates results for the students of a join-class message: one ExamResult per class exam of
     * that class and per student in the message, for example 3 class exams and 2 students give 6
     * rows in a single insertOrIgnore call. Only identifying fields and timestamps are set here;
     * status, remarks, star flag and creator are left unset.
     */
    @Override
    public void handleOrderJoinClassMsg(OrderJoinClassDto msg) {
        // A class with no class exams means there is nothing to backfill.
        List<ClassExam> classExams = classExamMapper.queryByBizIdAndClassId(msg.getBizId(), msg.getClassId());
        if (CollectionUtils.isEmpty(classExams)) {
            log.info("根据bizId:{},classId:{}未查询到记录", msg.getBizId(), msg.getClassId());
            return;
        }

        Date curDate = new Date();
        List<ExamResult> examResults = Lists.newArrayList();
        for (ClassExam classExam : classExams) {
            for (Long studentId : msg.getStudentIds()) {
                ExamResult examResult = new ExamResult();
                examResults.add(examResult);
                examResult.setNum(idGen.getNum());
                examResult.setBizId(msg.getBizId());
                examResult.setClassId(msg.getClassId());
                examResult.setUserId(studentId);
                examResult.setExamId(classExam.getExamId());
                examResult.setClassExamId(classExam.getId());
                examResult.setCreateTime(curDate);
                examResult.setUpdateTime(curDate);
            }
        }

        if (CollectionUtils.isNotEmpty(examResults)) {
            examResultMapper.insertOrIgnore(examResults);
        }
    }

    /**
     * Backfills results for a class from its current membership rather than from a message. Class
     * exams are grouped by class id, the students of each class are read from the trade service,
     * and every class exam is paired with every student. Rows go through insertOrIgnore in chunks
     * of 200, so the method can be run again.
     */
    @Override
    public void fixStudentExamResult(Long classId, Long bizId) {
        log.info("fixStudentExamResult,classId:{}, bizId:{}", classId, bizId);
        List<ClassExam> classExams = classExamMapper.querySimpleInfoByBizIdAndClassId(bizId, classId);
        if (CollectionUtils.isEmpty(classExams)) {
            log.info("根据bizId:{},classId:{}未查询到记录", bizId, classId);
            return;
        }
        log.info("classExams.size:{}", classExams.size());
        // Groups by class id so that the student lookup runs once per class, not once per class
        // exam.
        Map<Long, List<ClassExam>> classId2ClassExamsMap = classExams.stream().collect(Collectors.groupingBy(ClassExam::getClassId));

        Date curDate = new Date();
        for (Map.Entry<Long, List<ClassExam>> entry : classId2ClassExamsMap.entrySet()) {
            Set<Long> studentIds = tradeClassService.getStuIdsByClassIds(bizId, Collections.singletonList(entry.getKey()));
            // A class without students is skipped and the remaining groups are still processed.
            if (CollectionUtils.isEmpty(studentIds)) {
                log.info("classId:{}班级中未查询到学员", entry.getKey());
                continue;
            }
            List<ExamResult> examResults = Lists.newArrayList();
            for (ClassExam classExam : entry.getValue()) {
                for (Long studentId : studentIds) {
                    ExamResult examResult = new ExamResult();
                    examResults.add(examResult);
                    examResult.setNum(idGen.getNum());
                    examResult.setBizId(bizId);
                    examResult.setClassId(classExam.getClassId());
                    examResult.setUserId(studentId);
                    examResult.setExamId(classExam.getExamId());
                    examResult.setClassExamId(classExam.getId());
                    examResult.setCreateTime(curDate);
                    examResult.setUpdateTime(curDate);
                }
            }
            if (CollectionUtils.isNotEmpty(examResults)) {
                Lists.partition(examResults, 200).forEach(partExamResults -> examResultMapper.insertOrIgnore(partExamResults));
            }
        }
    }

    /**
     * Builds the usage tree for the usages that appear among the class's exams. It keeps each used
     * usage plus its direct parent when the parent belongs to the same business. Only one level is
     * added: with usage 7 under 3 and 3 under 1, the set holds 7 and 3 but not 1.
     */
    @Override
    public List<ExamUsageListRsp> getUsageTree(String classCode) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("getUsageTree,userId:{},classCode:{}", userId, classCode);

        Map<String, Long> classIdNumMap = tradeClassService.getIdByNum(Lists.newArrayList(classCode));
        if (MapUtils.isEmpty(classIdNumMap)) {
            log.info("list: 根据classCode查询不到记录, bizId:{}, classCode:{}", bizId, classCode);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级编码参数异常");
        }
        Long classId = classIdNumMap.get(classCode);

        // No usage linked to the class's exams gives an empty list before all usages of the
        // business are loaded.
        Set<Long> usageIds = classExamMapper.queryUsageIdsByClassId(classId, bizId);
        if (CollectionUtils.isEmpty(usageIds)) {
            return Collections.emptyList();
        }

        List<ExamUsage> examUsages = examUsageService.getAllByBizId(bizId);
        if (CollectionUtils.isEmpty(examUsages)) {
            return Collections.emptyList();
        }

        Map<Long, ExamUsage> id2ExamUsageMap = examUsages.stream().collect(Collectors.toMap(ExamUsage::getId, Functions.identity()));

        Set<ExamUsage> filteredExamUsages = Sets.newHashSet();
        for (Long usageId : usageIds) {
            ExamUsage examUsage = id2ExamUsageMap.get(usageId);
            // Usage ids that are not among the business's usages are skipped.
            if (examUsage == null) {
                continue;
            }
            filteredExamUsages.add(examUsage);
            if (examUsage.getPid() != null && id2ExamUsageMap.containsKey(examUsage.getPid())) {
                filteredExamUsages.add(id2ExamUsageMap.get(examUsage.getPid()));
            }
        }
        return examUsageService.buildExamUsageTrees(filteredExamUsages, null);
    }

    /**
     * WorkbookFactory needs to read the first bytes to detect the file format, so a stream without
     * mark support is wrapped in a PushbackInputStream with 8 bytes of pushback.
     */
    private Workbook create(InputStream inp) throws IOException {
        if (!inp.markSupported()) { inp = new PushbackInputStream(inp, 8); }
        return WorkbookFactory.create(inp);
    }

    /**
     * Checks the first sheet's layout before any row is read. The data rows must not exceed
     * MAX_ROWS, and there must be a header row with at least five columns. The first header cell
     * must equal HEADER_CELL_STR[0], and columns from index 4 on must be titled t1, t2 and so on.
     * The number of those question columns must equal the exam's question count: an exam with 3
     * questions needs exactly columns t1 to t3 at indexes 4 to 6, so lastCellNum is 7.
     */
    private void checkImport(Workbook workbook, ClassExam classExam) {
        Sheet sheet = workbook.getSheetAt(0);
        // getPhysicalNumberOfRows counts only rows that exist in the sheet, header included.
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        if (physicalNumberOfRows - HEADER_ROWS > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
        }

        Row headerRow = sheet.getRow(0);
        if (headerRow == null) {
            log.warn("第一行标题不能为空");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "第一行标题不能为空");
        }
        // getLastCellNum is one past the last cell index, so it serves as the column count; below
        // 5 there is no question column.
        int totalColumnNum = headerRow.getLastCellNum();
        if (totalColumnNum < 5) {
            log.warn("请输入题目");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请输入题目");
        }

        Cell firstCell = headerRow.getCell(0);
        // getStringCellValue throws IllegalStateException on a numeric cell; importExcel reports
        // that as the unsupported-format error.
        String firstCellStr = firstCell.getStringCellValue();
        if (!HEADER_CELL_STR[0].equals(firstCellStr)) {
            log.warn("标题行第一列标题为:{}", firstCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第一列不为【" + HEADER_CELL_STR[0] + "】");
        }

        // Column index 4 must read t1 and index 5 must read t2, because startIndex is i - 3. The
        // error message gives the column as the 1-based i + 1.
        for (int i = 4; i < totalColumnNum; i++) {
            Cell tCell = headerRow.getCell(i);
            String tCellStr = tCell.getStringCellValue();
            int startIndex = i - 3;
            if (StringUtils.isBlank(tCellStr) || !tCellStr.equals("t" + startIndex)) {
                log.warn("标题行第{}列标题为:{}", i, tCellStr);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第【" + (i + 1) + "】列标题错误");
            }
        }

        Exam exam = examMapper.selectById(classExam.getExamId());
        if (exam == null) {
            log.warn("试卷不存在, classExamId:{}", classExam.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "试卷不存在");
        }
        // A null question count counts as zero, so any sheet with a question column then fails the
        // comparison.
        int questionCount = exam.getQuestionsCount() == null ? 0 : exam.getQuestionsCount();
        if (totalColumnNum - 4 != questionCount) {
            log.warn("导入题目数量和试卷题目数量不一致, classExamId:{}, totalColumnNum:{}, questionCount:{}",
                    classExam.getId(), totalColumnNum, questionCount);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入题目数量和试卷题目数量不一致");
        }
    }

    /**
     * Reads the data rows of the first sheet into one import DTO per valid ticket number and
     * writes an error text into a new column just after the last header column. i counts the data
     * rows handled and stops at the data row count, while dataStartRow walks the row index from 1.
     * A missing row advances the index without counting, which steps over gaps between physical
     * rows.
     */
    public List<ClassExamImportDto> readExcel(Workbook workbook) {
        Sheet sheet = workbook.getSheetAt(0);
        Row headerRow = sheet.getRow(0);
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        int totalCount = physicalNumberOfRows - HEADER_ROWS;
        int totalColumnNum = headerRow.getLastCellNum();
        // Header of the error column is placed at index totalColumnNum, right after the last
        // question column; rows write their messages into that same index.
        headerRow.createCell(totalColumnNum).setCellValue("错误信息");

        String ticketNum = "";
        Set<String> dupTickets = Sets.newHashSet();
        List<ClassExamImportDto> importDtoList = Lists.newArrayList();
        // Only single letters A to D in either case are kept; anything else is stored as an empty
        // answer so that the question still keeps its seq.
        List<String> allowedAnswerList = Arrays.asList("A", "B", "C", "D", "a", "b", "c", "d");
        int i = 0;
        int dataStartRow = 0;
        while (i < totalCount) {
            BigDecimal examScore = null;
            dataStartRow++;
            Row row = sheet.getRow(dataStartRow);
            if (Objects.isNull(row)) {
                continue;
            }

            Cell cell = row.getCell(0);
            if (cell != null) {
                // Forcing the cell to string type makes a numeric ticket such as 1001 come back as
                // the text 1001 rather than failing.
                cell.setCellType(CellType.STRING);
                ticketNum = cell.getStringCellValue();
                if (StringUtils.isBlank(ticketNum)) {
                    row.createCell(totalColumnNum).setCellValue("准考证号不能为空");
                    i++;
                    continue;
                }

                // Column 3 holds the total score. Only numeric cells are read, and values outside
                // 0 to 100 become null, so 105 and -1 are both dropped while 100 is kept.
                // Non-numeric or missing cells also leave the score null.
                cell = row.getCell(3);
                // 处理本次考试总成绩
                if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                    examScore = BigDecimal.valueOf(cell.getNumericCellValue());
                    if (examScore.compareTo(BigDecimal.valueOf(0)) < 0 || examScore.compareTo(BigDecimal.valueOf(100)) > 0) {
                        log.warn("readExcel: 导入的总成绩数值无效，设置为 null, row:{},examScore:{}", i, examScore);
                        examScore = null;
                    }
                }

                // The first row with a given ticket number is kept and later rows are marked as
                // duplicates; the score read above for such a row is discarded.
                if (dupTickets.contains(ticketNum)) {
                    row.createCell(totalColumnNum).setCellValue("准考证号重复");
                    i++;
                    continue;
                }
                dupTickets.add(ticketNum);
                List<ExamImportItemDto> itemDtoList = Lists.newArrayList();

                // One item per question column, with seq j - 3, so column 4 becomes seq 1 and
                // matches the t1 header checked earlier. A missing cell gives an empty answer.
                for (int j = 4; j < totalColumnNum; j++) {
                    cell = row.getCell(j);
                    String answer = "";
                    if (cell != null) {
                        cell.setCellType(CellType.STRING);
                        answer = cell.getStringCellValue();
                        if (!allowedAnswerList.contains(answer)) {
                            answer = "";
                        }
                        if (answer == null) {
                            answer = "";
                        }
                    }
                    ExamImportItemDto item = new ExamImportItemDto();
                    item.setSeq(j - 3);
                    item.setAnswer(answer);
                    itemDtoList.add(item);
                }

                ClassExamImportDto importDto = new ClassExamImportDto();
                importDto.setTicketNum(ticketNum);
                log.info("readExcel: 导入总成绩, row:{},examScore:{}", i, examScore);
                importDto.setExamScore(examScore);
                importDto.setItemDtoList(itemDtoList);
                importDtoList.add(importDto);
                i++;
                continue;
            }
            // A row whose first cell does not exist gets the same error as a blank ticket number.
            row.createCell(totalColumnNum).setCellValue("准考证号不能为空");
            i++;
        }
        if (CollectionUtils.isEmpty(importDtoList)) {
            return Collections.emptyList();
        }
        return importDtoList;
    }

    /**
     * Resolves what each DTO needs for sending: question ids by seq for this exam, question nums
     * from the search index, and student ids by ticket number for this class exam. It then sends
     * one message per DTO. Ticket numbers that produce no message are collected and only logged,
     * never written back into the workbook.
     */
    private void handleImportResult(Long bizId, ClassExam classExam, List<ClassExamImportDto> importDtoList) {
        log.info("handleImportResult: bizId:{}, classExamId:{}, size:{}", bizId, classExam.getId(), importDtoList.size());
        Exam exam = examMapper.selectById(classExam.getExamId());
        if (exam == null) {
            log.warn("handleImportResult: 试卷不存在, classExamId:{}", classExam.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "试卷不存在");
        }

        // An exam with no questions ends the import quietly; nothing is sent, but the workbook is
        // still uploaded by importExcel.
        Map<Integer, Long> seqQuestionIdMap = examQuestionsRelMapper.queryQuestionIdByExamId(bizId, exam.getId());
        if (MapUtils.isEmpty(seqQuestionIdMap)) {
            log.info("handleImportResult: 试卷没有题目, bizId:{},examId:{}", bizId, exam.getId());
            return;
        }

        List<QuestionEsModel> questionEsModelList = esService.queryByIds(bizId, seqQuestionIdMap.values());
        // A question id found in the relations but missing from the search index has no num, and
        // toKafka then skips that item.
        Map<Long, String> questionIdNumMap = questionEsModelList.stream()
                .collect(Collectors.toMap(QuestionEsModel::getId, QuestionEsModel::getNum));

        Set<String> ticketNums = importDtoList.stream()
                .map(ClassExamImportDto::getTicketNum)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // Ticket numbers not registered for this class exam are absent from the map, so toKafka
        // returns null for them.
        Map<String, Long> ticketNumIdMap = examTicketMapper.queryUserIdByTicketNum(classExam.getId(), ticketNums);

        Set<String> failTicketNums = Sets.newHashSet();

        for (ClassExamImportDto importDto : importDtoList) {
            Long studentId = toKafka(bizId, exam.getNum(), classExam.getId(), importDto, seqQuestionIdMap, questionIdNumMap, ticketNumIdMap);
            if (studentId == null) {
                failTicketNums.add(importDto.getTicketNum());
            }
        }
        log.info("handleImportResult: send answer bizId:{},classExamId:{},ticketNums.size:{},failTicketNums:{}", bizId, classExam.getId(),
                ticketNums.size(), failTicketNums);
    }

    /**
     * Converts one imported row into an answer message and returns the student id once it has been
     * sent. It returns null without sending when the row has no items, the ticket number has no
     * student, or no item maps to a known question.
     */
    private Long toKafka(Long bizId, String examNum, Long classExamId, ClassExamImportDto importDto,
                         Map<Integer, Long> seqQuestionIdMap, Map<Long, String> questionIdNumMap,
                         Map<String, Long> ticketNumIdMap) {
        String ticketNum = importDto.getTicketNum();
        List<ExamImportItemDto> itemDtoList = importDto.getItemDtoList();
        if (CollectionUtils.isEmpty(itemDtoList)) {
            log.info("toKafka: 数据为空，classExamId:{}, ticketNum:{}", classExamId, ticketNum);
            return null;
        }

        Long studentId = ticketNumIdMap.get(ticketNum);
        if (studentId == null) {
            log.info("toKafka: studentId为空，classExamId:{}, ticketNum:{}", classExamId, ticketNum);
            return null;
        }

        List<AnswerItemDto> answerItemDtoList = Lists.newArrayList();
        // Items whose seq has no question id or whose question has no num are dropped, and the
        // remaining items keep their original seq.
        for (ExamImportItemDto dto : itemDtoList) {
            AnswerItemDto itemDto = new AnswerItemDto();
            Long questionId = seqQuestionIdMap.get(dto.getSeq());
            if (questionId == null) {
                continue;
            }
            String questionNum = questionIdNumMap.get(questionId);
            if (questionNum == null) {
                continue;
            }
            itemDto.setSeq(dto.getSeq());
            itemDto.setNum(questionNum);
            itemDto.setAnswer(dto.getAnswer());
            answerItemDtoList.add(itemDto);
        }

        if (CollectionUtils.isEmpty(answerItemDtoList)) {
            log.info("toKafka: answerItemDtoList为空，classExamId:{}, ticketNum:{}", classExamId, ticketNum);
            return null;
        }

        AnswerReq answerReq = new AnswerReq();
        answerReq.setExamNum(examNum);
        answerReq.setAnswerList(answerItemDtoList);
        AnswerMessage message = new AnswerMessage();
        message.setReq(answerReq);
        message.setUserId(studentId);
        message.setBizId(bizId);
        // The score may be null when the sheet's total cell was missing, non-numeric or out of
        // range.
        message.setExamScore(importDto.getExamScore());
        // The commit date is the import time, not a time taken from the sheet.
        message.setCommitDate(new Date());
        String json = JacksonUtil.obj2Str(message);
        // Each message is sent with a freshly generated random UUID as its key.
        kafkaClient.sendMessage(topic, UUID.randomUUID().toString(), json);
        return studentId;
    }
}
