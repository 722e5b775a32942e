/*
 * Handles a student's answer submission in two stages, plus scanning an exam before answering.
 * answer() checks the login, validates the request, picks or generates an exam result number,
 * publishes the request as a message and returns the number without grading anything.
 * wrapAnswerTransaction does the grading: it loads the exam's cached answers by exam number,
 * resolves the student's class exam, then regrades the latest stored record of each already
 * answered question and inserts graded records for the rest, returning every touched record in an
 * AnswerEvent. scan() decides whether a student outside any class may answer, moves an unscanned
 * exam result to scanned, and reports commit state and numbers.
 */
package cn.mirevo.teach.assistant.answer.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerEvent;
import cn.mirevo.teach.assistant.answer.dto.AnswerMessage;
import cn.mirevo.teach.assistant.answer.req.AnswerItemDto;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.req.ExamNumReq;
import cn.mirevo.teach.assistant.answer.req.ScanResultDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.answer.service.AnswerService;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.enums.ClassExamType;
import cn.mirevo.teach.assistant.enums.ExamStatusEnum;
import cn.mirevo.teach.assistant.exampaper.dto.ExamAnswerDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamResultDto;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.system.service.WhiteListService;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.KafkaClientUtils;
import cn.mirevo.teach.common.utils.StudentLoginUtils;
import cn.mirevo.trade.service.TradeClassService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 答题服务实现类
 *
 */
@Service
public class AnswerServiceImpl implements AnswerService {

    private static final Logger log = LoggerFactory.getLogger(AnswerServiceImpl.class);

    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private ClassExamMapper classExamMapper;

    @Autowired
    private ExamService examService;
    /**
     * Supplies the exam result number when the request carries none, and a separate number for
     * every inserted answer record.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private KafkaClientUtils kafkaClient;
    /**
     * Gives the class ids of a student; both wrapAnswerTransaction and scan start their class exam
     * lookup from it.
     */
    @Autowired
    private TradeClassService tradeClassService;
    @Autowired
    private ExamResultMapper examResultMapper;
    /**
     * Topic that answer() publishes submissions to, read from the kafka.topic.answerMsg property.
     */
    @Value("${kafka.topic.answerMsg}")
    private String topic;

    @Autowired
    private WhiteListService whiteListService;
    @Autowired
    private ExamUsageService examUsageService;

    /**
     * Returns the exam result number right away; scores and records are only produced later by
     * wrapAnswerTransaction.
     */
    @Override
    public String answer(AnswerReq req) {
        CurrentStudentInfo currentStudent = StudentLoginUtils.getCurrentStudent();
        // Guava's checkArgument throws IllegalArgumentException with this message when nobody is
        // logged in.
        Preconditions.checkArgument(Objects.nonNull(currentStudent), "用户未登录");
        Long studentId = currentStudent.getId();
        Long bizId = currentStudent.getBizId();
        log.info("answer with req={}, studentId={}", req, studentId);
        req.validate();
        String examResultNum = req.getExamResultNum();
        // StringUtils.isEmpty is true for null and "", so both get a fresh number; a
        // whitespace-only number is kept as sent.
        if (StringUtils.isEmpty(req.getExamResultNum())) {
            examResultNum = idGen.getNum();
        }
        // 包装消息，发送到kafka异步处理
        AnswerMessage message = new AnswerMessage();
        message.setReq(req);
        message.setUserId(studentId);
        message.setBizId(bizId);
        // The commit date is the time of sending, not the time the message is later processed.
        message.setCommitDate(new Date());
        message.setExamResultNum(examResultNum);
        String json = JacksonUtil.obj2Str(message);
        // A new random UUID is used as the message key for every send, so two submissions of the
        // same exam never share a key.
        kafkaClient.sendMessage(topic, UUID.randomUUID().toString(), json);
        log.info("send answer msg={}", json);
        return examResultNum;
    }

    /**
     * The studentId here is the operatorId of the interface; examScore is not used for grading and
     * is only copied into the event.
     */
    @Override
    public AnswerEvent wrapAnswerTransaction(AnswerReq req, Long studentId, Long bizId, BigDecimal examScore) {
        // 1. 获取答案
        ExamResultDto examResultDto = examService.getExamCacheByNum(req.getExamNum());
        // Throws IllegalArgumentException when the cache holds no exam for this exam number.
        Preconditions.checkArgument(Objects.nonNull(examResultDto), "试题不存在");
        // 获取答案列表
        List<ExamAnswerDto> answerDtoList = examResultDto.getAnswers();
        // Collectors.toMap throws IllegalStateException if two answers share a question num, so
        // question nums must be unique within an exam.
        Map<String, ExamAnswerDto> questionNum2AnswerDto = answerDtoList.stream()
                .collect(Collectors.toMap(ExamAnswerDto::getQuestionNum, a -> a));
        // 判断全部题目是否做完，只比较作答数量和题目数量，不判断答案是否正确
        Preconditions.checkArgument(CollectionUtils.size(req.getAnswerList()) == CollectionUtils.size(answerDtoList),
                "题目未作答完毕");
        Long examId = examResultDto.getId();
        List<Long> classIds = tradeClassService.queryClassIdByStudentId(bizId, studentId);
        // 0 rather than null stands for "no class exam"; both values stay 0 unless a class exam
        // for this exam is found among the student's classes.
        Long classId = 0L;
        Long classExamId = 0L;
        boolean findInClass = false;
        // 此处分为两种情况，如果用户不在班级中，并且班级中并非指定试卷，可能补交试卷
        if (CollectionUtils.isNotEmpty(classIds)) {
            // The type filter is null here, so any class exam type matches, whereas scan only
            // looks at HOMEWORK; when several match, the first returned one wins.
            List<ClassExam> existsClassExams = classExamMapper.queryByExamIdAndClassIds(examId,
                    classIds, bizId, null);
            if (CollectionUtils.isNotEmpty(existsClassExams)) {
                ClassExam classExam = existsClassExams.get(0);
                classId = classExam.getClassId();
                classExamId = classExam.getId();
                findInClass = true;
            }
        }

        UserKnowledgeReq userKnowledgeReq = new UserKnowledgeReq();
        userKnowledgeReq.setBizId(bizId);
        userKnowledgeReq.setExamIds(Lists.newArrayList(examId));
        userKnowledgeReq.setUserIds(Lists.newArrayList(studentId));
        // For a student with no matching class exam these filters are class id 0 and class exam id
        // 0, so only records stored with those zeros are found.
        if (Objects.nonNull(classId)) {
            userKnowledgeReq.setClassIds(Lists.newArrayList(classId));
        }
        if (Objects.nonNull(classExamId)) {
            userKnowledgeReq.setClassExamIds(Lists.newArrayList(classExamId));
        }
        // These existing records decide per question whether the submission is an update or an
        // insert.
        List<AnswerEsModel> haveAnswerList = answerEsService.queryModelByParam(userKnowledgeReq);

        List<AnswerEsModel> updateEsModelList = Lists.newArrayList();
        List<AnswerItemDto> insertItemList = Lists.newArrayList();
        List<AnswerEsModel> allEsModelList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(haveAnswerList)) {
            // 更新答案列表(和已有答案比对和问题列表比对)
            // 存在做题记录
            Map<Long, List<AnswerEsModel>> questionId2Model = haveAnswerList.stream()
                    .collect(Collectors.groupingBy(AnswerEsModel::getQuestionId));
            for (AnswerItemDto item : req.getAnswerList()) {
                // Each item's num is expected to be a question num of this exam; the lookup result
                // is used without a check.
                ExamAnswerDto examAnswerDto = questionNum2AnswerDto.get(item.getNum());
                List<AnswerEsModel> models = questionId2Model.get(examAnswerDto.getQuestionId());
                // 此时可能是切题情况，也可能是新增情况
                if (CollectionUtils.isEmpty(models)) {
                    insertItemList.add(item);
                } else {
                    // 如果存在多条记录，取得最后一条进行更新
                    models = models.stream().sorted(Comparator.comparingLong(a->a.getUpdateTime().getTime())).collect(Collectors.toList());
                    // 使用最后一条记录
                    AnswerEsModel model = models.get(models.size() - 1);
                    model.setAnswer(item.getAnswer());
                    model.setUpdateTime(new Date());
                    // Grading is all or nothing: an answer equal to the stored one earns the
                    // question's full score and answerIsRight 1, anything else scores 0 with
                    // answerIsRight 0.
                    if (Objects.equals(examAnswerDto.getAnswer(), item.getAnswer())) {
                        model.setAnswerIsRight(1);
                        model.setScore(examAnswerDto.getScore());
                    } else {
                        model.setAnswerIsRight(0);
                        model.setScore(new BigDecimal(0));
                    }
                    updateEsModelList.add(model);
                }
            }
        } else {
            // 此时是新增情况，都插入
            log.info("wrapAnswerTransaction: 不存在答题记录新增条数，examId:{}, studentId:{}, size:{}", examId,
                    studentId, req.getAnswerList().size());
            // No records at all for this student and exam, so every submitted item is inserted.
            insertItemList.addAll(req.getAnswerList());
        }

        // Updates are written before inserts, and allEsModelList collects updated models first and
        // inserted ones after them.
        if (CollectionUtils.isNotEmpty(updateEsModelList)) {
            log.info("wrapAnswerTransaction: 更新条数，examId:{}, studentId:{}, size:{}", examId, studentId,
                    updateEsModelList.size());
            answerEsService.batchUpdate(bizId, updateEsModelList);
            allEsModelList.addAll(updateEsModelList);
        }
        if (CollectionUtils.isNotEmpty(insertItemList)) {
            log.info("wrapAnswerTransaction: examId:{}, studentId:{}, size:{}", examId, studentId,
                    insertItemList.size());
            // insertToAnswerEs performs the batch insert itself and hands back the models it
            // wrote.
            List<AnswerEsModel> insertEsModelList = insertToAnswerEs(bizId, examId, studentId, classId, classExamId,
                    insertItemList, questionNum2AnswerDto);
            if (CollectionUtils.isNotEmpty(insertEsModelList)) {
                allEsModelList.addAll(insertEsModelList);
            }
        }
        // classId and classExamId are 0 in the event when no class exam matched.
        AnswerEvent answerEvent = new AnswerEvent();
        answerEvent.setExamId(examId);
        answerEvent.setClassId(classId);
        answerEvent.setUserId(studentId);
        answerEvent.setBizId(bizId);
        answerEvent.setExamScore(examScore);
        answerEvent.setClassExamId(classExamId);
        answerEvent.setAnswerList(allEsModelList);
        return answerEvent;
    }

    /**
     * Builds one graded record per item with the same all-or-nothing rule as the update path, also
     * storing the right answer, knowledge ids, question seq and a new num; batchInsert runs only
     * for a non-empty list, and the list is returned either way.
     */
    private List<AnswerEsModel> insertToAnswerEs(Long bizId, Long examId, Long studentId,
            Long classId, Long classExamId, List<AnswerItemDto> list,
            Map<String, ExamAnswerDto> questionNum2AnswerDto) {
        List<AnswerEsModel> insertList = Lists.newArrayList();
        for (AnswerItemDto item : list) {
            ExamAnswerDto examAnswerDto = questionNum2AnswerDto.get(item.getNum());
            AnswerEsModel answer = new AnswerEsModel();
            answer.setAnswer(item.getAnswer());
            answer.setBizId(bizId);
            answer.setExamId(examId);
            answer.setUserId(studentId);
            answer.setClassExamId(classExamId);
            answer.setClassId(classId);
            answer.setCreateBy(studentId);
            answer.setUpdateBy(studentId);
            answer.setCreateTime(new Date());
            answer.setUpdateTime(new Date());
            answer.setNum(idGen.getNum());
            answer.setQuestionSeq(item.getSeq());
            answer.setQuestionId(examAnswerDto.getQuestionId());
            answer.setIsDeleted(0);
            // 切割知识点，没有知识点的题目为空列表
            answer.setAcknowledgeIds(StringUtils.isBlank(examAnswerDto.getAcknowledgeIds()) ? Lists.newArrayList() :
                    Arrays.stream(examAnswerDto.getAcknowledgeIds().split(",")).map(Long::valueOf).collect(Collectors.toList()));
            // The right answer is stored only when a record is created; the update path leaves a
            // record's stored right answer unchanged.
            answer.setRightAnswer(examAnswerDto.getAnswer());
            if (Objects.equals(examAnswerDto.getAnswer(), item.getAnswer())) {
                answer.setAnswerIsRight(1);
                answer.setScore(examAnswerDto.getScore());
            } else {
                answer.setAnswerIsRight(0);
                answer.setScore(new BigDecimal(0));
            }
            insertList.add(answer);
        }
        if (CollectionUtils.isNotEmpty(insertList)) {
            answerEsService.batchInsert(bizId, insertList);
        }
        return insertList;
    }

    /**
     * Returns whether the exam result is already committed, plus the exam result number and the
     * class exam number when they exist.
     */
    @Override
    public ScanResultDto scan(ExamNumReq req) {
        CurrentStudentInfo currentStudent = StudentLoginUtils.getCurrentStudent();
        Preconditions.checkArgument(Objects.nonNull(currentStudent), "用户未登录");
        Long studentId = currentStudent.getId();
        Long bizId = currentStudent.getBizId();
        // 1. 校验该试卷是否在当前班级中
        log.info("scan with req={}, studentId={}", req, studentId);
        req.validate();
        ExamResultDto examResultDto = examService.getExamCacheByNum(req.getExamNum());
        Preconditions.checkArgument(Objects.nonNull(examResultDto), "试题不存在");
        Long examId = examResultDto.getId();
        // 2. 查询所有班级id
        List<Long> classIds = tradeClassService.queryClassIdByStudentId(bizId, studentId);
        Long classExamId = 0L;
        // 此处分为两种情况，如果用户不在班级中，并且班级中并非指定试卷，可能补交试卷
        if (CollectionUtils.isNotEmpty(classIds)) {
            // Unlike wrapAnswerTransaction, only HOMEWORK class exams count here.
            List<ClassExam> existsClassExams = classExamMapper.queryByExamIdAndClassIds(examId,
                    classIds, bizId, ClassExamType.HOMEWORK.getValue());
            // 理论上一个班级一套试卷只会有一条
            if (CollectionUtils.isNotEmpty(existsClassExams)) {
                ClassExam classExam = existsClassExams.get(0);
                classExamId = classExam.getId();
            } else{
                // 不抛异常，可能补交试卷
                log.info("根据examId:{},classIds:{}未查询到班级考试记录,但允许答题", examId, classIds);
            }
        } else {
            // The permission check below only runs for students in no class; a student in some
            // class is let through even when no class exam matched.
            log.info("学员不在任何班级里面,studentId:{}", studentId);
            // 判断白名单及试卷用途的答题权限
            if (whiteListService.containsMobile(bizId, currentStudent.getMobile())) {
                log.info("学员{}在白名单里，可以继续答题", currentStudent.getMobile());
            } else {
                Exam exam = examService.detail(req.getExamNum());
                Long usageId = exam.getUsageId();
                List<String> usageNames = examUsageService.getParentNamesByBizIdAndNum(bizId, usageId);
                // If any parent usage name contains either of these two literals, the student may
                // answer without being whitelisted.
                if (doesListContainSubstring(usageNames, "万题库")) {
                    log.info("没有命种正式学员及白名单，但命中了万题库，就不鉴权 user: {}, examNum: {}",
                            currentStudent.getMobile(), req.getExamNum());
                } else if (doesListContainSubstring(usageNames, "时政月报")) {
                    log.info("没有命种正式学员及白名单，但命中了时政月报，就不鉴权 user: {}, examNum: {}",
                            currentStudent.getMobile(), req.getExamNum());
                } else {
                    // 无权限答题
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无权限答题");
                }
            }
        }
        // 是否已交卷
        boolean isCommit = false;
        log.info("scan classExamId: {}, studentId: {}", classExamId, studentId);
        // classExamId may be 0 here, the same value stored for exams taken outside a class exam.
        ExamResult examResult = examResultMapper.queryByUserIdAndClassExamId(studentId, classExamId, examId);
        if (Objects.nonNull(examResult) && Objects.equals(examResult.getExamStatus(), ExamStatusEnum.COMMIT.getValue())) {
            isCommit = true;
        }
        // 设置答题中
        if (Objects.nonNull(examResult) && Objects.equals(examResult.getExamStatus(), ExamStatusEnum.NO_SCAN.getValue())) {
            examResult.setExamStatus(ExamStatusEnum.YES_SCAN.getValue());
            examResult.setUpdateTime(new Date());
            examResultMapper.updateById(examResult);
        } else {
            log.info("not need set examStatus, examResult={}", examResult);
        }
        ScanResultDto dto = new ScanResultDto();
        dto.setCommit(isCommit);
        if (examResult != null) {
            dto.setExamResultNum(examResult.getNum());
        }
        // A classExamId of 0 means no class exam, so the lookup is skipped and classExamNum stays
        // unset.
        if (classExamId > 0) {
            ClassExam classExam = classExamMapper.selectById(classExamId);
            if (classExam != null) {
               dto.setClassExamNum(classExam.getNum());
            }
        }
        return dto;
    }

    /**
     * Plain substring test over each element, returning on the first hit; an empty list gives
     * false.
     */
    private static boolean doesListContainSubstring(List<String> list, String substring) {
        for (String str : list) {
            if (str.contains(substring)) {
                return true;
            }
        }
        return false;
    }
}
