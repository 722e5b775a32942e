/*
 * Computes exam statistics for one merchant's classes and returns them as lists or as Excel
 * downloads. It covers a class exam's score summary, per-student score rows with class and overall
 * ranks, per-question answer and option statistics, per-knowledge-point wrong counts, and
 * per-student knowledge accuracy across a whole class. The list and export methods start from
 * baseValidate and scope every query by the logged-in user's bizId. Most of them resolve a
 * ClassExam by num and reject one owned by another bizId; userAnswerList instead resolves a class
 * by code. Rows from the mappers, AnswerEsService and the trade class and student services are
 * joined through id-keyed maps into response objects. Each export clears the request's pageDto,
 * reuses the matching list method to get every row, and writes the result to the servlet response.
 */
package cn.mirevo.teach.assistant.classmanager.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsParams;
import cn.mirevo.teach.assistant.answer.dto.KnowledgeStaticDto;
import cn.mirevo.teach.assistant.answer.dto.QuestionStaticDto;
import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.classmanager.dto.ExamOptionDto;
import cn.mirevo.teach.assistant.classmanager.dto.UserRankDto;
import cn.mirevo.teach.assistant.classmanager.dto.UserScoreExportDto;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassKnowledgeReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassUserAnswerReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassUserScoreReq;
import cn.mirevo.teach.assistant.classmanager.resp.ClassAnswerResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassKnowledgeExportResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassKnowledgeResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassQuestionExportResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassQuestionResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassUserAnswerResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassUserScoreResp;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamStaticService;
import cn.mirevo.teach.assistant.dao.dto.ExamQuestionQueryParams;
import cn.mirevo.teach.assistant.dao.dto.ExamResultParams;
import cn.mirevo.teach.assistant.dao.dto.KnowQueryParams;
import cn.mirevo.teach.assistant.dao.dto.KnowledgeResultDto;
import cn.mirevo.teach.assistant.dao.dto.UserKnowQueryParams;
import cn.mirevo.teach.assistant.dao.dto.UserKnowResultDto;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamPart;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamPartMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgeStaticMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserKnowledgeStaticMapper;
import cn.mirevo.teach.assistant.enums.ExamStatusEnum;
import cn.mirevo.teach.assistant.enums.NumAndNameDto;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeCountDto;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.resp.ClassKnowledgeDto;
import cn.mirevo.teach.common.utils.DateUtil;
import cn.mirevo.teach.common.utils.ExcelUtils;
import cn.mirevo.teach.common.utils.FormatUtils;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StuInfoResp;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.service.TradeClassService;
import cn.mirevo.trade.service.TradeStudentService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.Jsoup;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are injected collaborators, so calls share no state beyond what
 * those collaborators hold.
 */
@Slf4j
@Service
public class ClassExamStaticServiceImpl implements ClassExamStaticService {

    @Autowired
    private ClassExamMapper classExamMapper;

    /**
     * Supplies answer records and the aggregated question, option, knowledge and per-student
     * counts. userScoreList, questionList, knowledgeList and userAnswerList read from it;
     * totalStatic does not.
     */
    @Autowired
    private AnswerEsService answerEsService;

    @Autowired
    private QuestionsMapper questionsMapper;

    @Autowired
    private KnowledgePointMapper knowledgePointMapper;

    @Autowired
    private ExamResultMapper examResultMapper;

    @Autowired
    private KnowledgeService knowledgeService;

    @Autowired
    private UserKnowledgeStaticMapper userKnowledgeStaticMapper;

    /**
     * Resolves class codes to ids and lists or searches the students of a class. userScoreList
     * uses it for the name filter and userAnswerList uses it as the paged source of student rows.
     */
    @Autowired
    private TradeClassService tradeClassService;

    /**
     * Holds per-student overall finish counts and ranks; only userAnswerList reads it.
     */
    @Autowired
    private StuTotalRankMapper stuTotalRankMapper;

    @Autowired
    private ExamQuestionsRelMapper examQuestionsRelMapper;

    @Autowired
    private ExamPartMapper examPartMapper;

    /**
     * Lists the knowledge points recorded for a class exam, and those rows drive knowledgeList.
     */
    @Autowired
    private KnowledgeStaticMapper knowledgeStaticMapper;

    /**
     * Looks up student name and number by id for the score list rows.
     */
    @Autowired
    private TradeStudentService tradeStudentService;

    /**
     * Read only by totalStatic, to get the exam's question count.
     */
    @Autowired
    private ExamMapper examMapper;

    /**
     * Builds the summary for one class exam. Max, min and average score, exam count and overall
     * right rate come precomputed from the ClassExam row. The three right-answer counts are
     * derived from the ExamResult rows by turning each right-rate fraction into a number of
     * questions.
     */
    @Override
    public ClassAnswerResp totalStatic(ClassExamReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("totalStatic: bizId:{},userId:{},req:{}", bizId, userId, req);
        // Request validation runs only after the login check, so a request without a logged-in
        // user fails before its fields are inspected.
        req.validate();
        ClassExam classExam = classExamMapper.selectByNum(req.getNum());
        // An exam num that belongs to another merchant is reported as not existing, exactly like
        // an unknown num.
        if (classExam == null || !Objects.equals(classExam.getBizId(), bizId)) {
            log.info("totalStatic: 无法查询到记录，bizId:{},num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前考试不存在");
        }
        // 试题数量
        Exam exam = examMapper.selectById(classExam.getExamId());

        // Loads every student's result for this class and exam. The max, min and average right
        // rates below are taken over these rows, while the displayed scores come from the
        // ClassExam aggregates.
        List<ExamResult> examResultList = examResultMapper.queryExamResultListByClassIdAndExamId(bizId,classExam.getClassId(),classExam.getExamId());

        BigDecimal maxExamRightRate = examResultList.stream().map(ExamResult::getExamRightRate).max(BigDecimal::compareTo).orElse(BigDecimal.ZERO);

        BigDecimal minExamRightRate = examResultList.stream().map(ExamResult::getExamRightRate).min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);

        // Averages the right rates to 2 decimals with HALF_UP. For example, rates 0.80, 0.75 and
        // 0.60 sum to 2.15, which divided by 3 gives 0.72. The size check keeps an exam with no
        // results from dividing by zero and yields 0 instead.
        BigDecimal averageExamRightRate = examResultList.size() > 0 ?
                examResultList.stream().map(ExamResult::getExamRightRate).reduce(BigDecimal.ZERO, BigDecimal::add)
                        .divide(BigDecimal.valueOf(examResultList.size()), 2, RoundingMode.HALF_UP) : BigDecimal.valueOf(0);


        // Each right rate below is multiplied by this count to convert a fraction of questions
        // into a number of questions answered right.
        Integer questionCount = exam.getQuestionsCount();
        log.info("questionCount:{},  maxExamRightRate: {}, minExamRightRate: {}, averageExamRightRate: {}",questionCount,maxExamRightRate,minExamRightRate,averageExamRightRate);

        ClassAnswerResp resp = new ClassAnswerResp();
        resp.setTotalCount(classExam.getExamCount());
        // Scores are shown with one decimal (87.25 becomes 87.3). A missing aggregate stays null
        // instead of becoming 0.
        resp.setMaxScore(classExam.getMaxScore() != null ? classExam.getMaxScore().setScale(1, RoundingMode.HALF_UP).toString() : null);
        resp.setMinScore(classExam.getMinScore() != null ? classExam.getMinScore().setScale(1, RoundingMode.HALF_UP).toString() : null);
        resp.setAverageScore(classExam.getAverageScore() != null ? classExam.getAverageScore().setScale(1, RoundingMode.HALF_UP).toString() : null);
        // Right rate is stored as a fraction and shown as a percent with two decimals plus a
        // percent sign, so 0.8567 becomes 85.67%.
        resp.setRightRate(classExam.getRightRate() != null ? (BigDecimal.valueOf(classExam.getRightRate().doubleValue() * 100).setScale(2, BigDecimal.ROUND_HALF_UP).toString()) + "%" : null);

        // All three count fields are set only when the ClassExam has a max score. Each rounds rate
        // × questionCount to a whole number, so a top rate of 0.85 on 20 questions gives 17 and an
        // average of 0.72 on 25 questions gives 18.
        resp.setMaxAnswerRightCount(classExam.getMaxScore() != null ? maxExamRightRate.multiply(BigDecimal.valueOf(questionCount.intValue())).
                setScale(0, RoundingMode.HALF_UP).toString() : null);
        resp.setMinAnswerRightCount(classExam.getMaxScore() != null ? minExamRightRate.multiply(BigDecimal.valueOf(questionCount.intValue())).
                setScale(0, RoundingMode.HALF_UP).toString() : null);
        resp.setAverageAnswerRightCount(classExam.getMaxScore() != null ? averageExamRightRate.multiply(BigDecimal.valueOf(questionCount.intValue())).
                setScale(0, RoundingMode.HALF_UP).toString() : null);

        return resp;
    }


    /**
     * Returns one row per result of this class exam. Each row carries the student's rank inside
     * the class exam, the rank among all results of the same exam, the set of question seqs
     * answered wrong, and a teacher-comment flag. An optional name query and examStatuses narrow
     * the rows after ranking.
     */
    @Override
    public List<ClassUserScoreResp> userScoreList(ClassUserScoreReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("userScoreList: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();

        ClassExam classExam = classExamMapper.selectByNum(req.getNum());
        if (classExam == null || !Objects.equals(classExam.getBizId(), bizId)) {
            log.info("userScoreList: 根据num无法查询到记录，bizId:{},num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前考试不存在");
        }
        Long classId = classExam.getClassId();
        Long examId = classExam.getExamId();
        Long classExamId = classExam.getId();

        // Stays empty when no query is given, and the loop below treats an empty set as no name
        // filter.
        Set<Long> stuIdSet = Sets.newHashSet();
        if (StringUtils.isNotEmpty(req.getQuery())) {
            // A query that matches no student in the class ends the call with an empty list,
            // rather than falling back to every student.
            List<StuInfoDto> stuInfoDtoList = tradeClassService.getStuInfoByClassId(bizId, classId, req.getQuery());
            if (CollectionUtils.isEmpty(stuInfoDtoList)) {
                log.info("userScoreList: 无法查询到学员信息，bizId:{},query:{}", bizId, req.getQuery());
                return Collections.emptyList();
            }
            Set<Long> userIds = stuInfoDtoList.stream().map(StuInfoDto::getId).filter(Objects::nonNull).collect(
                    Collectors.toSet());
            stuIdSet.addAll(userIds);
        }

        ExamResultParams params = new ExamResultParams();
        params.setBizId(bizId);
        params.setExamId(examId);

        // Fetches results for the exam across all classes and class exam assignments. The whole
        // list feeds the overall rank, and only the filtered subset feeds the rows.
        List<ExamResult> totalExamResultList = examResultMapper.queryUserScoreByParams(params);
        Predicate<ExamResult> classPredicate = examResult -> Objects.equals(examResult.getClassId(),classId);
        Predicate<ExamResult> classExamIdPredicate = examResult -> Objects.equals(examResult.getClassExamId(),classExamId);
        // Keeps rows matching both this class and this class exam id, since results for the same
        // exam id can belong to other classes or other assignments.
        List<ExamResult> examResultList = totalExamResultList.stream().filter(classExamIdPredicate.and(classPredicate)).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(examResultList)) {
            log.info("userScoreList: 根据条件无法查询到答题结果，params:{}", params);
            return Collections.emptyList();
        }
        // Paging is only reported, not applied. count and curPageCount both receive the full
        // filtered size, and every row is returned.
        if (req.getPageDto() != null) {
            // 只计本班级本次考试的答题结果
            int count = examResultList.size();
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(examResultList.size());
        }

        // Student ids come from the class exam's results, not from the name query, so names and
        // wrong answers are loaded for the whole class exam.
        Set<Long> userIds = examResultList.stream().map(ExamResult::getUserId).filter(Objects::nonNull).collect(
                Collectors.toSet());

        // 查询用户信息
        List<StuInfoDto> stuInfoDtoList = tradeStudentService.getStuInfoByIds(Lists.newArrayList(userIds));
        // toMap without a merge function throws IllegalStateException on a repeated key, so each
        // student id must come back once from the student service.
        Map<Long, StuInfoDto> stuMap = stuInfoDtoList.stream().collect(Collectors.toMap(StuInfoDto::getId, Functions.identity()));

        // 查询错误题
        List<AnswerEsModel> answerList = answerEsService.queryAnswerFinishedByUserIdsAndExamIdAndClassId(bizId, userIds,
                examId, classId);
        // Keeps only answers whose answerIsRight is 0, which are treated as wrong.
        answerList = answerList.stream().filter(item->item.getAnswerIsRight().equals(0)).collect(Collectors.toList());

        // Groups wrong answers by student into a set of question seqs, so a question answered
        // wrong twice counts once. Wrong seqs 3, 5 and 3 give {3, 5} and an error count of 2.
        Map<Long, Set<Integer>> userId2WrongSeqsSetMap = answerList.stream().collect(
                Collectors.groupingBy(AnswerEsModel::getUserId,
                        Collectors.mapping(AnswerEsModel::getQuestionSeq, Collectors.toSet())));

        // Class rank uses only this class exam's results, whereas the total rank on the next line
        // ranks against every result of the exam.
        Map<Long,Integer> stuRankMap = getRankMap(examResultList);

        Map<Long,Integer> totalStuRankMap = getRankMap(totalExamResultList);

        List<ClassUserScoreResp> respList = Lists.newArrayList();
        for (ExamResult result : examResultList) {
            Long stuId = result.getUserId();
            // The name filter runs here, after ranking, so students outside the query still occupy
            // their places in the ranks shown.
            if (CollectionUtils.isNotEmpty(stuIdSet) && !stuIdSet.contains(stuId)) {
                continue;
            }
            ClassUserScoreResp resp = new ClassUserScoreResp();

            resp.setNum(result.getNum());

            resp.setRank(stuRankMap.get(stuId));

            resp.setTotalRank(totalStuRankMap.get(stuId));

            if (result.getExamScore() != null) {
                resp.setScore(result.getExamScore().toString()); // 考试分数
            }

            resp.setExamCommitTime(result.getExamCommitTime());
            resp.setExamStatus(result.getExamStatus());
            resp.setExamRightRate(result.getExamRightRate());
            // A status code unknown to ExamStatusEnum leaves the description unset while the raw
            // status is still returned.
            ExamStatusEnum examStatusEnum = ExamStatusEnum.get(result.getExamStatus());
            if (examStatusEnum != null) {
                resp.setExamStatusDesc(examStatusEnum.getDesc());
            }

            // A student with no wrong answers keeps null wrongSeqs and errorCount rather than an
            // empty set and 0.
            if (userId2WrongSeqsSetMap.get(stuId) != null) {
                resp.setWrongSeqs(userId2WrongSeqsSetMap.get(stuId));
                resp.setErrorCount(userId2WrongSeqsSetMap.get(stuId).size()); // 错题数
            }

            StuInfoDto stuInfoDto = stuMap.get(stuId);
            if (stuInfoDto != null) {
                resp.setUserName(stuInfoDto.getName());
                resp.setUserNum(stuInfoDto.getNum());
            }

            //1收藏
            if(result.getIsStar().equals(1) || StringUtils.isNotBlank(result.getTeacherRemark())){
                // A row counts as commented when the teacher starred it or left a non-blank
                // remark; otherwise teacherCommentStatus stays unset.
                resp.setTeacherCommentStatus(1);
            }

            resp.setIsStar(result.getIsStar());

            respList.add(resp);
        }
        // The status filter runs last on the built rows, so ranks still count students whose
        // status is filtered out.
        if(CollectionUtils.isNotEmpty(req.getExamStatuses())){
            Predicate<ClassUserScoreResp> examStatusesPredicate = classUserScoreResp -> req.getExamStatuses().contains(classUserScoreResp.getExamStatus());

            respList = respList.stream().filter(examStatusesPredicate).collect(Collectors.toList());
        }

        return respList;
    }

    /**
     * 根据分数计算排名
     *
     * @param list
     * @return
     */
    private Map<Long,Integer> getRankMap(List<ExamResult> list) {
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        // Results without a score are left out of the ranking and get no map entry, so their rank
        // stays null in the rows.
        List<BigDecimal> scoreList = Lists.newArrayList();
        for (ExamResult result : list) {
            if (result.getExamScore() != null) {
                scoreList.add(result.getExamScore());
            }
        }
        // FormatUtils turns the score list into a score-to-rank map. Students with equal scores
        // look up the same key and therefore share a rank.
        Map<BigDecimal, Integer> rankMap = FormatUtils.getRankByScore(scoreList);

        Map<Long,Integer> resultMap = Maps.newHashMap();
        for (ExamResult result : list) {
            if (result.getExamScore() != null) {
                Integer rank = rankMap.get(result.getExamScore());
                if (rank != null) {
                    // If one student has several results, the map keeps the rank of the last one
                    // in list order.
                    resultMap.put(result.getUserId(),rank);
                }
            }
        }
        return resultMap;
    }

    /**
     * Writes the full score list as an .xlsx download through EasyExcel, with UserScoreExportDto
     * as the column model and one sheet.
     */
    @Override
    public void userScoreExport(ClassUserScoreReq req, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("userScoreExport: bizId:{},userId:{},req:{}", bizId, userId, req);

        List<UserScoreExportDto> exportDtoList = buildScoreExportDtoList(req);
        // An empty list is only logged; the file is still written and downloaded.
        if (CollectionUtils.isEmpty(exportDtoList)) {
            log.info("userScoreExport: 无法查询到学员成绩，bizId:{}, req:{}", bizId, req);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = dateFormat.format(new Date());
        //  导出文件名称
        String fileName = "学员成绩_" + formatDateStr;
        //  导出的页签名称
        String sheetName = "学员成绩";
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            // The file name is URL-encoded so its non-ASCII characters can travel in the header.
            // URLEncoder encodes the name as UTF-8 bytes and turns spaces into plus signs.
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            EasyExcel.write(response.getOutputStream(), UserScoreExportDto.class).sheet(sheetName).doWrite(exportDtoList);
        } catch (Exception e) {
            log.error("export order list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出学员成绩异常");
        }
    }

    /**
     * Converts the unpaged score list into export rows with text-formatted rate, wrong seqs and
     * commit time.
     */
    private List<UserScoreExportDto> buildScoreExportDtoList(ClassUserScoreReq req) {
        // Clears paging on the caller's request object itself, so userScoreList skips the page
        // bookkeeping. The request keeps no pageDto afterwards.
        req.setPageDto(null);
        List<ClassUserScoreResp> respList = userScoreList(req);
        if (CollectionUtils.isEmpty(respList)) {
            return Collections.emptyList();
        }
        List<UserScoreExportDto> results = Lists.newArrayList();
        for (ClassUserScoreResp resp : respList) {
            UserScoreExportDto dto = new UserScoreExportDto();
            dto.setUserName(resp.getUserName());
            dto.setScore(resp.getScore());
            dto.setRank(resp.getRank());
            dto.setTotalRank(resp.getTotalRank());
            if (CollectionUtils.isNotEmpty(resp.getWrongSeqs())) {
                // Wrong seqs are joined with commas in the set's iteration order, so {3, 5}
                // becomes "3,5" but sorted order is not promised.
                dto.setWrongSeqs(resp.getWrongSeqs().stream().map(String::valueOf).collect(Collectors.joining(",")));
                dto.setErrorCount(resp.getWrongSeqs().size());
            }
            if(resp.getExamRightRate() != null){
                // The pattern 0.00% multiplies by 100 and keeps two decimals, so a rate of 0.8567
                // prints as 85.67%. Rows without a rate keep an empty description.
                DecimalFormat decimalFormat=new DecimalFormat("0.00%");
                 String formattedRate = decimalFormat.format(resp.getExamRightRate());

                 dto.setExamRightRateDesc(formattedRate);

            }

            dto.setExamStatusDesc(resp.getExamStatusDesc());

            if (resp.getExamCommitTime() != null) {
                // Commit time is rendered to minute precision with the yyyy-MM-dd HH:mm pattern.
                dto.setExamCommitTime(DateUtil.dateToDateString(resp.getExamCommitTime(), "yyyy-MM-dd HH:mm"));
            }

            results.add(dto);
        }
        return results;
    }

    /**
     * Builds per-question statistics for a class exam. There is one row per exam-question relation
     * on the requested page, enriched with part name, question text and answer, parent question
     * num, knowledge points, answer counts and per-option pick rates. The rows can finally be
     * re-sorted by right rate.
     */
    @Override
    public List<ClassQuestionResp> questionList(ClassExamReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("questionList: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();
        ClassExam classExam = classExamMapper.selectByNum(req.getNum());
        if (classExam == null || !Objects.equals(classExam.getBizId(), bizId)) {
            log.info("questionList: 根据num无法查询到记录，bizId:{},num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前考试不存在");
        }
        Long examId = classExam.getExamId();
        ExamQuestionQueryParams params = new ExamQuestionQueryParams();
        params.setBizId(bizId);
        params.setExamId(examId);
        params.setPageDto(req.getPageDto());
        // Unlike userScoreList, paging is applied in this query, so every later step works only on
        // the current page's questions.
        List<ExamQuestionsRel> relList = examQuestionsRelMapper.queryListByParams(params);
        if (CollectionUtils.isEmpty(relList)) {
            log.info("questionList: 根据试卷查不到题目, params:{}", params);
            return Collections.emptyList();
        }
        if (req.getPageDto() != null) {
            // A separate count query supplies the total across pages, while curPageCount is this
            // page's size.
            int count = examQuestionsRelMapper.countListByParams(params);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(relList.size());
        }

        Set<Long> questionIds = relList.stream().map(ExamQuestionsRel::getQuestionId).filter(Objects::nonNull).collect(
                Collectors.toSet());
        AnswerEsParams esParams = new AnswerEsParams();
        esParams.setBizId(bizId);
        esParams.setClassId(classExam.getClassId());
        esParams.setExamId(classExam.getExamId());
        esParams.setClassExamId(classExam.getId());
        esParams.setQuestionIds(questionIds);
        // Aggregated answer counts per question, scoped by class, exam and class exam id. If a
        // question id appears twice, the later entry wins.
        List<QuestionStaticDto> staticDtoList = answerEsService.queryByQuestions(esParams);
        Map<Long, QuestionStaticDto> staticDtoMap = staticDtoList.stream().collect(
                Collectors.toMap(QuestionStaticDto::getQuestionId, a -> a, (u, v) -> v));
        // Per-option pick counts for the same scope, keyed by question id with the later entry
        // winning.
        List<QuestionStaticDto> examOptionDtoList = answerEsService.queryOptionByParams(esParams);
        Map<Long, List<ExamOptionDto>> examOptionMap = examOptionDtoList.stream().collect(
                Collectors.toMap(QuestionStaticDto::getQuestionId, QuestionStaticDto::getOptionDtoList, (u, v) -> v));

        List<Questions> questionsList = questionsMapper.selectBatchIds(questionIds);
        Map<Long, Questions> questionMap = questionsList.stream().collect(
                Collectors.toMap(Questions::getId, Functions.identity()));

        // Loads the parent questions of this page so a child question can show its parent's num.
        // The num is left unset when no parent is found.
        List<Questions> parentQuestionList = questionsMapper.selectBatchIds(
                questionsList.stream().map(Questions::getParentId).collect(Collectors.toList()));


        Map<Long, String> parentQuestionId2Num = parentQuestionList.stream().collect(
                Collectors.toMap(Questions::getId, Questions::getNum));

        Map<Long, List<NumAndNameDto>> questionKnowMap = getKnowledgeListByQuestion(questionsList);
        // Relations are keyed by question id. If the same question occurs twice in the exam, both
        // rows read the later relation's part and seq.
        Map<Long, ExamQuestionsRel> examQuestionRelMap = relList.stream().collect(
                Collectors.toMap(ExamQuestionsRel::getQuestionId, a -> a, (u, v) -> v));
        Set<Long> partIds = relList.stream().map(ExamQuestionsRel::getPartId).filter(Objects::nonNull).collect(
                Collectors.toSet());
        // Part names come back already replaced by the parent part's level name where a parent
        // exists; see getExamPartListByIds.
        List<ExamPart> examPartList = getExamPartListByIds(partIds);
        Map<Long, ExamPart> examPartMap = examPartList.stream().collect(
                Collectors.toMap(ExamPart::getId, Functions.identity()));

        List<ClassQuestionResp> respList = Lists.newArrayList();
        for (ExamQuestionsRel rel : relList) {
            Long questionId = rel.getQuestionId();
            ClassQuestionResp resp = new ClassQuestionResp();
            ExamQuestionsRel examQuestionsRel = examQuestionRelMap.get(questionId);
            if (examQuestionsRel != null) {
                Long partId = examQuestionsRel.getPartId();
                // Part number and name are set only when the part was found, so a relation without
                // a part leaves both null.
                if (partId != null && examPartMap.containsKey(partId)) {
                    ExamPart examPart = examPartMap.get(partId);
                    if (examPart != null) {
                        resp.setPartNum(examPart.getNum());
                        resp.setPartName(examPart.getLevelName());
                    }
                }
                resp.setSeq(examQuestionsRel.getSeq());
            }
            Questions questions = questionMap.get(questionId);
            if (questions != null) {
                resp.setQuestionNum(questions.getNum());
                if (parentQuestionId2Num.get(questions.getParentId()) != null) {
                    resp.setParentQuestionNum(parentQuestionId2Num.get(questions.getParentId()));
                }
                resp.setDescription(questions.getHtmlDescription());
                resp.setOptions(questions.getHtmlOptions());
                resp.setRightAnswer(questions.getAnswer());
            }
            if (questionKnowMap.containsKey(questionId)) {
                List<NumAndNameDto> dtoList = questionKnowMap.get(questionId);
                resp.setKnowledgeList(dtoList);
            }
            // Rows start with the default option list, so a question nobody answered still has
            // option entries for the export's columns.
            List<ExamOptionDto> optionDtoList = ExamOptionDto.buildDefaultList();
            QuestionStaticDto staticDto = staticDtoMap.get(questionId);
            if (staticDto != null) {
                resp.setAnswerCount(staticDto.getAnswerCount());
                resp.setWrongCount(staticDto.getWrongCount());
                // The correct count is answers minus wrong answers, so 30 answers with 6 wrong
                // give 24.
                resp.setCorrectCount(staticDto.getAnswerCount() - staticDto.getWrongCount());
                resp.setValidAnswerCount(staticDto.getValidAnswerCount());
                resp.setRightRate(staticDto.getRightRate());
                List<ExamOptionDto> tmpList = examOptionMap.get(questionId);
                if (CollectionUtils.isNotEmpty(tmpList)) {
                    // The counted options replace the defaults. Each option's rate is computed by
                    // FormatUtils.getRate from its count against the valid answer count, not the
                    // total answer count.
                    optionDtoList = tmpList;
                    for (ExamOptionDto optionDto : optionDtoList) {
                        optionDto.setRate(
                                FormatUtils.getRate(staticDto.getValidAnswerCount(), optionDto.getCount()));
                    }
                }
            } else {
                // With no statistics the correct count is 0, while answer, wrong and valid counts
                // and the right rate stay null.
                resp.setCorrectCount(0);
            }
            resp.setOptionDtoList(optionDtoList);
            respList.add(resp);
        }
        // Sorting happens only when orderBy is rightRate. "descend" sorts high to low and any
        // other orderStr sorts ascending. It runs after paging, so it orders the current page
        // only.
        if(StringUtils.isNotBlank(req.getOrderBy()) &&  StringUtils.isNotBlank(req.getOrderStr())
                && req.getOrderBy().equals("rightRate")){
            if(req.getOrderStr().equals("descend")){
                // The right-rate string is parsed by stripping the percent sign, so "85.5%"
                // becomes 0.855. nullsLast puts questions without a rate at the end in both
                // directions.
                respList = respList.stream().sorted(Comparator.comparing(resp -> {
                    // 取百分比字符串，并转换为小数值；没有答题统计的题目没有正确率，排在最后
                    Double rate = resp.getRightRate() == null ? null : Double.parseDouble(resp.getRightRate().replaceAll("%", "")) / 100.0;
                    return rate;
                }, Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.toList());
            }
            else{
                respList = respList.stream().sorted(Comparator.comparing(resp -> {
                    // 取百分比字符串，并转换为小数值；没有答题统计的题目没有正确率，排在最后
                    Double rate = resp.getRightRate() == null ? null : Double.parseDouble(resp.getRightRate().replaceAll("%", "")) / 100.0;
                    return rate;
                }, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
            }
        }


        return respList;
    }

    /**
     * Exports every question of the class exam to a sheet whose header is built at runtime.
     * Option-rate columns sit between the knowledge column and the answer and count columns.
     */
    @Override
    public void questionListExport(ClassExamReq req, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("questionListExport: bizId:{},userId:{},req:{}", bizId, userId, req);
        // Clearing paging makes questionList skip paging and its page bookkeeping.
        req.setPageDto(null);
        List<ClassQuestionResp> respList = questionList(req);
        if (CollectionUtils.isEmpty(respList)) {
            // With no questions the method returns without writing anything, so the response
            // carries no file.
            return;
        }
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "试题统计_" + formatDateStr;
        String sheetName = "试题统计";
        try {
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            ServletOutputStream outputStream = response.getOutputStream();
            // The writer is built without a model class so that columns can be assembled from each
            // question's options.
            ExcelWriter excelWriter = EasyExcel.write(outputStream).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(sheetName).build();
            // 表头
            List<List<String>> head = new ArrayList<>();
            List<String> header = new ArrayList<>(Arrays.asList("题号", "题干", "部分", "知识点"));
            // Option columns in the header are taken from the first question's option list.
            List<ExamOptionDto> optionDtoList = respList.get(0).getOptionDtoList();
            if (CollectionUtils.isNotEmpty(optionDtoList)) {
                for (ExamOptionDto option : optionDtoList) {
                    if (option == null || option.getOption() == null) {
                        continue;
                    }
                    // Option A yields the header 选A比例, one column per non-null option.
                    header.add("选" + option.getOption() + "比例");
                }
            }
            header.addAll(Arrays.asList("正确答案", "答题人数", "答错人数", "无效答案", "正确率"));
            head.add(header);
            // The header goes out as an ordinary row on the sheet, written before the data rows.
            excelWriter.write(head, writeSheet);
            // 数据
            List<List<Object>> data = Lists.newArrayList();
            respList.forEach(resp -> {
                List<Object> item = Lists.newArrayList();
                item.add(resp.getSeq());
                // Jsoup parses the HTML question text and keeps only its visible text for the
                // cell.
                item.add(Jsoup.parse(resp.getDescription()).text());
                item.add(resp.getPartName());
                item.add(CollectionUtils.emptyIfNull(resp.getKnowledgeList()).stream().map(NumAndNameDto::getName).collect(
                        Collectors.joining(",")));
                if (CollectionUtils.isNotEmpty(resp.getOptionDtoList())) {
                    for (ExamOptionDto examOptionDto : resp.getOptionDtoList()) {
                        if (examOptionDto == null || examOptionDto.getOption() == null) {
                            continue;
                        }
                        // Only options that FormatUtils.isInABCD accepts contribute a rate cell to
                        // the row.
                        if(FormatUtils.isInABCD(examOptionDto.getOption())){
                            item.add(examOptionDto.getRate());
                        }

                    }
                }
                item.add(resp.getRightAnswer());
                item.add(resp.getAnswerCount());
                // 答错人数
                item.add(resp.getWrongCount());
                // 无效人数= 所有人数 - 有效答案，没有答题统计的题目留空
                item.add(resp.getAnswerCount() == null ? null : resp.getAnswerCount() - resp.getValidAnswerCount());
                item.add(resp.getRightRate());
                data.add(item);
            });
            log.info("export questionListExport params head: {}, data: {}", JsonUtil.toStr(head), JsonUtil.toStr(data));
            // The finish call below flushes the workbook to the response stream; the download is
            // incomplete until it runs.
            excelWriter.write(data, writeSheet);
            // 导出
            excelWriter.finish();
        } catch (Exception e) {
            // Failures are logged and rethrown as a SYSTEM_ERROR business exception.
            log.error("export questionListExport error, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "班级试题统计导出出错");
        }
    }

    /**
     * Copies same-named, type-compatible properties of each question row into an export record via
     * Spring BeanUtils. Properties missing on either side are skipped.
     */
    private List<ClassQuestionExportResp> buildQuestionListExport(List<ClassQuestionResp> list) {
        List<ClassQuestionExportResp> resps = Lists.newArrayList();
        list.forEach(item -> {
            ClassQuestionExportResp exportResp = new ClassQuestionExportResp();
            BeanUtils.copyProperties(item, exportResp);
            resps.add(exportResp);
        });
        return resps;
    }

    /**
     * Loads exam parts by id and, for each part whose parent is found, overwrites its levelName
     * with the parent's, so a sub-part displays its parent part's name.
     */
    private List<ExamPart> getExamPartListByIds(Set<Long> partIds) {
        if (CollectionUtils.isEmpty(partIds)) {
            return Collections.emptyList();
        }
        List<ExamPart> examPartList = examPartMapper.queryListByIds(partIds);
        if (CollectionUtils.isEmpty(examPartList)) {
            return Collections.emptyList();
        }
        // Only positive parent ids are looked up; 0 marks a part with no parent.
        Set<Long> pIds = examPartList.stream().map(ExamPart::getParentId).filter(a -> a != null && a > 0).collect(
                Collectors.toSet());
        List<ExamPart> parentList = examPartMapper.queryListByIds(pIds);
        Map<Long, ExamPart> parentMap = parentList.stream().collect(Collectors.toMap(
                ExamPart::getId, Functions.identity()));
        for (ExamPart examPart : examPartList) {
            Long pid = examPart.getParentId();
            // Parts with parent id 0 keep their own level name.
            if (pid == 0) {
                continue;
            }
            ExamPart parent = parentMap.get(pid);
            if (parent == null) {
                continue;
            }
            // Mutates the loaded entity in place; the change only lives in the returned list.
            examPart.setLevelName(parent.getLevelName());
        }
        return examPartList;
    }

    /**
     * Parses each question's comma-separated knowledge id string, so "12,15,12" becomes {12, 15}.
     * It loads every referenced point in one query, then maps each question id to the num and name
     * of its points that exist.
     */
    private Map<Long, List<NumAndNameDto>> getKnowledgeListByQuestion(List<Questions> questionsList) {
        Set<Long> knowledgeSets = Sets.newHashSet();
        for (Questions questions : questionsList) {
            String knowledge = questions.getAcknowledgeIds();
            if (StringUtils.isBlank(knowledge)) {
                continue;
            }
            // Each comma-separated piece must be a plain number, since Long.valueOf rejects
            // anything else, such as a piece with spaces.
            Set<Long> tmpSet = Arrays.stream(knowledge.split(",")).map(Long::valueOf).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(tmpSet)) {
                knowledgeSets.addAll(tmpSet);
            }
        }
        if (CollectionUtils.isEmpty(knowledgeSets)) {
            return Collections.emptyMap();
        }
        // One batch query for the ids of all questions on the page, instead of one per question.
        List<KnowledgePoint> pointList = knowledgePointMapper.queryListByIds(knowledgeSets);
        Map<Long, KnowledgePoint> pointMap = pointList.stream().collect(
                Collectors.toMap(KnowledgePoint::getId, Function.identity()));
        Map<Long, List<NumAndNameDto>> resultMap = Maps.newHashMap();
        for (Questions questions : questionsList) {
            Long questionId = questions.getId();
            String knowledge = questions.getAcknowledgeIds();
            if (StringUtils.isBlank(knowledge)) {
                continue;
            }
            List<NumAndNameDto> dtoList = Lists.newArrayList();
            Set<Long> tmpSet = Arrays.stream(knowledge.split(",")).map(Long::valueOf).collect(Collectors.toSet());
            for (Long kId : tmpSet) {
                KnowledgePoint point = pointMap.get(kId);
                // Ids with no knowledge point are skipped, so a question can map to an empty list.
                if (point == null) {
                    continue;
                }
                NumAndNameDto dto = new NumAndNameDto();
                dto.setNum(point.getNum());
                dto.setName(point.getName());
                dtoList.add(dto);
            }
            // Questions with blank ids get no entry at all, and questionList then leaves their
            // knowledge list null.
            resultMap.put(questionId, dtoList);
        }
        return resultMap;
    }

    /**
     * Pages the knowledge points recorded for a class exam. Each point reports num and name, how
     * many questions reference it, its wrong rate from finish and wrong counts, and how many
     * students got it wrong.
     */
    @Override
    public List<ClassKnowledgeResp> knowledgeList(ClassKnowledgeReq req) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("knowledgeList: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();
        ClassExam classExam = classExamMapper.selectByNum(req.getNum());
        if (classExam == null || !Objects.equals(classExam.getBizId(), bizId)) {
            log.info("knowledgeList: 根据num无法查询到记录，bizId:{},num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前考试不存在");
        }
        Long classExamId = classExam.getId();
        Set<Long> queryKnowledgeIds = Sets.newHashSet();
        // Optional filter by knowledge nums. Nums that resolve to no point end the call with an
        // empty list instead of showing every point.
        if (CollectionUtils.isNotEmpty(req.getKnowledgeNums())) {
            Map<String, Long> knowledgeNumIdMap = knowledgePointMapper.queryByNums(req.getKnowledgeNums());
            if (MapUtils.isEmpty(knowledgeNumIdMap)) {
                log.info("knowledgeList: 根据知识点id无法查询到记录，bizId:{},knowledgeNums:{}", bizId,
                        req.getKnowledgeNums());
                return Collections.emptyList();
            }
            // Only ids of nums that exist are kept; unknown nums among known ones are dropped.
            queryKnowledgeIds = Sets.newHashSet(knowledgeNumIdMap.values());
        }

        KnowQueryParams params = new KnowQueryParams();
        params.setBizId(bizId);
        params.setClassExamId(classExamId);
        params.setKnowledgeIds(queryKnowledgeIds);
        params.setPageDto(req.getPageDto());
        List<KnowledgeResultDto> resultDtoList = knowledgeStaticMapper.queryListByParams(params);
        if (CollectionUtils.isEmpty(resultDtoList)) {
            log.info("knowledgeList: 根据知识点id查询不到当前考试的记录，bizId:{},queryKnowledgeIds:{}", bizId,
                    queryKnowledgeIds);
            return Collections.emptyList();
        }
        if (req.getPageDto() != null) {
            int count = knowledgeStaticMapper.countListByParams(params);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(resultDtoList.size());
        }

        Set<Long> knowIds = resultDtoList.stream().map(KnowledgeResultDto::getKnowledgeId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Per-point question ids plus finish and wrong counts for this class exam come from
        // KnowledgeService.
        List<KnowledgeCountDto> knowledgeCountDtoList = knowledgeService.queryByKnowledgeIds(bizId, classExam.getId(),
                knowIds);
        Map<Long, KnowledgeCountDto> knowledgeCountDtoMap = knowledgeCountDtoList.stream().collect(
                Collectors.toMap(KnowledgeCountDto::getKnowledgeId, a -> a, (u, v) -> v));

        List<KnowledgePoint> knowledgePointList = knowledgePointMapper.queryListByIds(knowIds);
        Map<Long, KnowledgePoint> knowledgeMap = knowledgePointList.stream().collect(
                Collectors.toMap(KnowledgePoint::getId, Functions.identity()));
        AnswerEsParams esParams = new AnswerEsParams();
        esParams.setBizId(bizId);
        esParams.setClassExamId(classExamId);
        esParams.setKnowledgeIds(knowIds);
        List<KnowledgeStaticDto> staticDtoList = answerEsService.queryKnowledgeStaticByParams(esParams);
        Map<Long, KnowledgeStaticDto> staticDtoMap = staticDtoList.stream().collect(
                Collectors.toMap(KnowledgeStaticDto::getKnowledgeId, a -> a, (u, v) -> v));

        List<ClassKnowledgeResp> respList = Lists.newArrayList();
        for (KnowledgeResultDto resultDto : resultDtoList) {
            Long knowledgeId = resultDto.getKnowledgeId();
            ClassKnowledgeResp resp = new ClassKnowledgeResp();
            KnowledgePoint knowledgePoint = knowledgeMap.get(knowledgeId);
            if (knowledgePoint != null) {
                resp.setNum(knowledgePoint.getNum());
                resp.setName(knowledgePoint.getName());
            }
            KnowledgeCountDto countDto = knowledgeCountDtoMap.get(knowledgeId);
            if (countDto != null) {
                // The question count is the size of the point's question-id set.
                resp.setQuestionCount(countDto.getQuestionIds().size());
                // The wrong rate is computed by FormatUtils from the point's finish and wrong
                // counts.
                resp.setWrongRate(FormatUtils.getWrongRate(countDto.getFinishCount(), countDto.getWrongCount()));
            }
            KnowledgeStaticDto staticDto = staticDtoMap.get(knowledgeId);
            if (staticDto != null) {
                // wrongCount holds the number of students who answered the point wrong, not the
                // number of wrong answers.
                resp.setWrongCount(staticDto.getWrongUserCount());
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Lists one row per student of a class, paged by the trade class service. Each row has the
     * class finish count and rank, the overall finish count and rank, and a rank by overall finish
     * count among the students of this page. It also carries right rates for every top-level
     * knowledge point. Exam name or type narrows which class exams are counted.
     */
    @Override
    public List<ClassUserAnswerResp> userAnswerList(ClassUserAnswerReq req) {
        // 校验
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("userAnswerList: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();

        // 获取班级信息
        String classCode = req.getClassCode();
        // The class code is resolved to an id, and an unknown code fails the request.
        Map<String, Long> classNumIdMap = tradeClassService.getIdByNum(Lists.newArrayList(req.getClassCode()));
        if (MapUtils.isEmpty(classNumIdMap)) {
            log.info("userAnswerList: 查询不到对应的班级, bizId:{},classCode:{}", bizId, classCode);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询不到班级信息");
        }
        Long classId = classNumIdMap.get(req.getClassCode());

        StudentQueryReq studentQueryReq = new StudentQueryReq();
        studentQueryReq.setBizId(bizId);
        studentQueryReq.setClassId(classId);
        studentQueryReq.setQuery(req.getUserName());
        studentQueryReq.setPageDto(req.getPageDto());


        // The trade service applies the name query and paging and returns the filled page info
        // with the students.
        StuInfoResp stuInfoResp = tradeClassService.getStuInfoByClassId(studentQueryReq);

        if (stuInfoResp == null) {
            log.info("userAnswerList: 无法查询到学员信息，stuInfoResp为null，bizId:{},query:{}", bizId, req.getUserName());
            return Collections.emptyList();
        }

        List<StuInfoDto> stuInfoDtoList = stuInfoResp.getStuInfoDtoList();

        if (CollectionUtils.isEmpty(stuInfoDtoList)) {
            log.info("userAnswerList: 无法查询到学员信息，bizId:{},query:{}", bizId, req.getUserName());
            return Collections.emptyList();
        }
        if (req.getPageDto() != null) {
            // Replaces the request's paging object with the one the trade service filled, so the
            // caller receives its counts.
            req.setPageDto(stuInfoResp.getPageDto());
        }

        Set<Long> stuIds = stuInfoDtoList.stream().map(StuInfoDto::getId).collect(Collectors.toSet());
        Map<Long, StuInfoDto> userInfoMap = stuInfoDtoList.stream().collect(
                Collectors.toMap(StuInfoDto::getId, Functions.identity()));


        // null means no class exam filter for the queries below. An empty set never reaches them,
        // because of the early return when nothing matches.
        Set<Long> classExamIds = null;
        if (StringUtils.isNotBlank(req.getExamName()) || req.getType() != null) {
            List<ClassExam> classExamList = classExamMapper.queryByClassIdAndExamName(bizId, classId, req.getExamName(),req.getType());
            classExamIds = classExamList.stream().map(ClassExam::getId).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(classExamIds)) {
                log.info("userAnswerList: 根据试卷名称或类型无法查询到信息，bizId:{}, examName:{},type:{}", bizId, req.getExamName(),
                        req.getType());
                // When name or type matches no class exam, the students are still listed, with
                // only name, number and mobile filled.
                return buildClassUserAnswerRespList(stuIds, userInfoMap);
            }
        }

        // 知识点
        List<KnowledgePoint> orgList = knowledgePointMapper.findAll(bizId);
        // Level 0 points are the top-level knowledge points, and each becomes one accuracy entry
        // per student.
        List<KnowledgePoint> firstLevelList = orgList.stream().filter(a -> a.getLevel() == 0).collect(
                Collectors.toList());
        Set<Long> knowledgeIds = firstLevelList.stream().map(KnowledgePoint::getId).collect(Collectors.toSet());
        Map<Long, KnowledgePoint> knowledgeIdInfoMap = knowledgeService.queryByIds(knowledgeIds).stream().collect(
                Collectors.toMap(
                        KnowledgePoint::getId, Functions.identity()));

        //步骤1：计算用户做过的题目
        List<UserKnowResultDto> userKnowList = getKnowledgeCountList(bizId, classId, Sets.newHashSet(stuIds),
                classExamIds);
        // Rolls the per-point counts up to the top-level points, giving each student one entry per
        // top-level point.
        Map<Long, List<ClassKnowledgeDto>> userResultMap = getClassAnswerMap(stuIds, userKnowList,
                knowledgeIdInfoMap, firstLevelList, bizId);

        AnswerEsParams esParams = new AnswerEsParams();
        esParams.setBizId(bizId);
        esParams.setClassId(classId);
        esParams.setClassExamIds(classExamIds);
        // Finish counts per student for the class, narrowed to the chosen class exams when there
        // are any.
        List<UserQuestionDto> userQuestionDtoList = answerEsService.queryQuestionsByParam(esParams);

        // 班级排名
        Map<Long, UserRankDto> userRankMap = getUserRankInClass(userQuestionDtoList);

        // 总排名
        List<StuTotalRank> stuTotalRankList = stuTotalRankMapper.queryListByUserIds(bizId, stuIds);
        // Overall rank rows keyed by user id; a repeated user keeps the later row.
        Map<Long, StuTotalRank> userId2TotalRankMap = stuTotalRankList.stream()
                .collect(Collectors.toMap(StuTotalRank::getUserId, Function.identity(), (k1, k2) -> k2));

        // Ranks this page's students by overall finishCount, highest first, numbering 1, 2, 3
        // without ties. Counts 40, 40 and 25 give 1, 2, 3, and a stable sort keeps list order
        // among equal counts.
        Map<Long,Integer> classRankMap = new HashMap<>();

        // A mutable counter is needed because the lambda below cannot reassign a local int.
        AtomicInteger rank = new AtomicInteger(1);

        stuTotalRankList
                .stream()
                .sorted(Comparator.comparingInt(StuTotalRank::getFinishCount).reversed())
                .forEach(student -> classRankMap.put(student.getUserId(), rank.getAndIncrement()));

        List<ClassUserAnswerResp> respList = Lists.newArrayList();
        // Rows follow the set's iteration order, not the order the trade service returned the
        // students.
        for (Long stuId : stuIds) {
            ClassUserAnswerResp resp = new ClassUserAnswerResp();
            StuInfoDto stuInfoDto = userInfoMap.get(stuId);
            if (stuInfoDto != null) {
                resp.setUserNum(stuInfoDto.getNum());
                resp.setUserName(stuInfoDto.getName());
                resp.setUserMobile(stuInfoDto.getMobile());
            }
            UserRankDto userRankDto = userRankMap.get(stuId);
            if (userRankDto != null) {
                resp.setFinishCount(userRankDto.getFinishCount());
                resp.setFinishClassRank(userRankDto.getRank());
            }
            StuTotalRank stuTotalRank = userId2TotalRankMap.get(stuId);
            if (stuTotalRank != null) {
                resp.setFinishTotalRank(stuTotalRank.getUserRank());
                resp.setFinishTotalCount(stuTotalRank.getFinishCount());
                // The class total rank is set only for students who have a StuTotalRank row,
                // matching how classRankMap was filled.
                resp.setClassTotalRank(classRankMap.get(stuId));
            }
            List<ClassKnowledgeDto> knowledgeDtoList = userResultMap.get(stuId);
            if (CollectionUtils.isNotEmpty(knowledgeDtoList)) {
                resp.setKnowledgeList(knowledgeDtoList);
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Builds identity-only rows; counts, ranks and knowledge lists stay null.
     */
    private List<ClassUserAnswerResp> buildClassUserAnswerRespList(Set<Long> stuIds,
            Map<Long, StuInfoDto> userInfoMap) {
        List<ClassUserAnswerResp> respList = Lists.newArrayList();
        for (Long stuId : stuIds) {
            ClassUserAnswerResp resp = new ClassUserAnswerResp();
            StuInfoDto stuInfoDto = userInfoMap.get(stuId);
            if (stuInfoDto != null) {
                resp.setUserNum(stuInfoDto.getNum());
                resp.setUserName(stuInfoDto.getName());
                resp.setUserMobile(stuInfoDto.getMobile());
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * 根据班级、试题id计算排名
     *
     * @param userQuestionDtoList
     * @return key = 用户id， value = 排名信息
     */
    @Override
    public Map<Long, UserRankDto> getUserRankInClass(List<UserQuestionDto> userQuestionDtoList) {
        // An empty or null list gives an empty map, so callers see no rank for anyone.
        if (CollectionUtils.isEmpty(userQuestionDtoList)) {
            return Collections.emptyMap();
        }
        List<UserRankDto> rankDtoList = Lists.newArrayList();
        for (UserQuestionDto questionDto : userQuestionDtoList) {
            Long userId = questionDto.getUserId();
            // A null finish count is ranked as 0 rather than being left out.
            Integer finishCount = questionDto.getFinishCount() == null ? 0 : questionDto.getFinishCount();
            UserRankDto rankDto = new UserRankDto();
            rankDto.setUserId(userId);
            rankDto.setFinishCount(finishCount);
            rankDtoList.add(rankDto);
        }
        List<Integer> countList = rankDtoList.stream().map(UserRankDto::getFinishCount).filter(Objects::nonNull).collect(
                Collectors.toList());
        // FormatUtils maps each finish count to a rank, so students with equal counts share a
        // rank.
        Map<Integer, Integer> rankMap = FormatUtils.getRankByScoreInt(countList);

        for (UserRankDto resultDto : rankDtoList) {
            Integer rank = rankMap.get(resultDto.getFinishCount());
            if (rank != null) {
                resultDto.setRank(rank);
            }
        }
        // A user appearing twice keeps the later row and its rank.
        return rankDtoList.stream().collect(Collectors.toMap(UserRankDto::getUserId, a -> a, (u, v) -> v));
    }

    /**
     * Builds the query for per-student, per-knowledge finish and wrong counts. A null classExamIds
     * is passed through unchanged.
     */
    private List<UserKnowResultDto> getKnowledgeCountList(Long bizId, Long classId, Set<Long> stuIds,
            Set<Long> classExamIds) {
        UserKnowQueryParams params = new UserKnowQueryParams();
        params.setBizId(bizId);
        params.setClassId(classId);
        // Copies the ids into a new set for the query parameters.
        params.setUserIds(Sets.newHashSet(stuIds));
        params.setClassExamIds(classExamIds);

        return userKnowledgeStaticMapper.countByParams(params);
    }

    /**
     * For every student and every top-level point, sums finish and wrong counts over the point and
     * all its descendants, then derives a right rate. Each student gets one entry per top-level
     * point, in firstLevelList order, including points with zero counts.
     */
    private Map<Long, List<ClassKnowledgeDto>> getClassAnswerMap(Set<Long> stuIds,
            List<UserKnowResultDto> userKnowList,
            Map<Long, KnowledgePoint> knowledgePointMap,
            List<KnowledgePoint> firstLevelList, Long bizId) {
        Map<Long, List<ClassKnowledgeDto>> userResultMap = Maps.newHashMap();
        List<UserKnowResultDto> filterStaticsList = Lists.newArrayList();
        for (Long stuId : stuIds) {
            // Each student is visited once, so this always yields a fresh list.
            List<ClassKnowledgeDto> dtoList = userResultMap.getOrDefault(stuId, Lists.newArrayList());
            for (KnowledgePoint point : firstLevelList) {
                // getPosterityIds is called once per student per top-level point. The point's own
                // id is added so counts recorded directly on it are included.
                Set<Long> posterityIds = knowledgeService.getPosterityIds(bizId, point.getId());
                posterityIds.add(point.getId());
                filterStaticsList = userKnowList.stream()
                        .filter(a -> posterityIds.contains(a.getKnowledgeId()) && Objects.equals(a.getUserId(),stuId))
                        .collect(Collectors.toList());
                int wrongCount = 0;
                int finishCount = 0;

                if (CollectionUtils.isNotEmpty(filterStaticsList)) {
                    for (UserKnowResultDto sc : filterStaticsList) {
                        // Rows with finish 10, wrong 2 and finish 5, wrong 1 sum to 15 finished
                        // and 3 wrong for the top-level point.
                        wrongCount += sc.getWrongCount();
                        finishCount += sc.getFinishCount();
                    }
                }
                ClassKnowledgeDto dto = new ClassKnowledgeDto();
                dto.setNum(point.getNum());
                dto.setName(point.getName());
                dto.setLevel(point.getLevel());
                dto.setFinishCount(finishCount);
                dto.setWrongCount(wrongCount);
                // The right rate is computed by FormatUtils from the summed finish and wrong
                // counts; zero counts still produce an entry.
                dto.setRightRate(FormatUtils.getRightRate(finishCount, wrongCount));
                dtoList.add(dto);
            }
            userResultMap.put(stuId, dtoList);
        }
        return userResultMap;
    }

    /**
     * Builds zero-count entries with FormatUtils' default rate for each id that has a loaded
     * point; ids without a point are skipped.
     */
    private List<ClassKnowledgeDto> buildDefaultKnowledgeDtoList(Set<Long> knowledgeIds,
            Map<Long, KnowledgePoint> knowledgeIdInfoMap) {
        if (CollectionUtils.isEmpty(knowledgeIds)) {
            return Collections.emptyList();
        }

        List<ClassKnowledgeDto> dtoList = Lists.newArrayList();
        for (Long knowledgeId : knowledgeIds) {
            KnowledgePoint point = knowledgeIdInfoMap.get(knowledgeId);
            if (point == null) {
                continue;
            }
            ClassKnowledgeDto dto = new ClassKnowledgeDto();
            dto.setNum(point.getNum());
            dto.setName(point.getName());
            dto.setLevel(point.getLevel());
            dto.setFinishCount(0);
            dto.setWrongCount(0);
            dto.setRightRate(FormatUtils.getDefaultRate());
            dtoList.add(dto);
        }
        return dtoList;
    }


    /**
     * Computes the accuracy of one point over itself and its descendants from a user's knowledge
     * rows.
     */
    private ClassKnowledgeDto buildChildAccuracy(Long bizId, KnowledgePoint point,
            List<UserKnowledgeStatic> statics) {
        Set<Long> posterityIds = knowledgeService.getPosterityIds(bizId, point.getId());
        posterityIds.add(point.getId());
        ClassKnowledgeDto classKnowledgeDto = new ClassKnowledgeDto();
        classKnowledgeDto.setName(point.getName());
        classKnowledgeDto.setNum(point.getNum());

        if (CollectionUtils.isNotEmpty(statics)) {
            List<UserKnowledgeStatic> filterStaticsList = statics.stream()
                    .filter(a -> posterityIds.contains(a.getKnowledgeId())).collect(Collectors.toList());

            // With rows present but none under this point, rate and finish count stay null.
            if (CollectionUtils.isNotEmpty(filterStaticsList)) {
                int wrongCount = 0;
                int finishCount = 0;
                for (UserKnowledgeStatic sc : filterStaticsList) {
                    wrongCount += sc.getWrongCount();
                    finishCount += sc.getFinishCount();
                }
                classKnowledgeDto.setRightRate(FormatUtils.getRightRate(finishCount, wrongCount));
                classKnowledgeDto.setFinishCount(finishCount);
            }
        } else {
            // A null or empty row list gives rate "0" and finish count 0, which differs from the
            // no-match case above.
            classKnowledgeDto.setRightRate("0");
            classKnowledgeDto.setFinishCount(0);
        }
        return classKnowledgeDto;
    }

    /**
     * Exports the unpaged student answer list as a workbook built cell by cell with POI.
     */
    @Override
    public void userAnswerExport(ClassUserAnswerReq req, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("userScoreExport: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.setPageDto(null);
        req.setIsImport(true);
        List<ClassUserAnswerResp> respList = userAnswerList(req);
        // An empty list is only logged; the workbook is still written with just its header rows.
        if (CollectionUtils.isEmpty(respList)) {
            log.info("doExportUserAnswer: 无法查询到学员数据，bizId:{}, req:{}", bizId, req);
        } else {
            log.info("doExportUserAnswer: respList.size:{}", respList.size());
        }
        try {
            doExportUserAnswer(response, respList);
        } catch (Exception e) {
            log.error("export order list, e:", e);
            // Export failures surface as a BUSINESS_ERROR, unlike the other exports, which use
            // SYSTEM_ERROR.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导出学员数据异常");
        }
    }

    /**
     * Exports the unpaged knowledge list through EasyExcel, with ClassKnowledgeExportResp as the
     * column model.
     */
    @Override
    public void knowledgeListExport(ClassKnowledgeReq req, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("knowledgeListExport: bizId:{},userId:{},req:{}", bizId, userId, req);
        // Clearing paging makes knowledgeList skip paging and its page bookkeeping.
        req.setPageDto(null);
        List<ClassKnowledgeResp> respList = knowledgeList(req);
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级知识点统计_" + formatDateStr;
        String sheetName = "班级知识点统计";

        // An empty list still produces a file, unlike questionListExport, which writes nothing.
        List<ClassKnowledgeExportResp> respDtos = buildKnowledgeListExportRecord(respList);
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            EasyExcel.write(response.getOutputStream(), ClassKnowledgeExportResp.class).sheet(sheetName)
                    .doWrite(respDtos);
        } catch (Exception e) {
            log.error("export knowledgeListExport, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "班级知识点统计出错");
        }
    }

    /**
     * 知识点记录导出
     *
     * @param list
     * @return
     */
    private List<ClassKnowledgeExportResp> buildKnowledgeListExportRecord(List<ClassKnowledgeResp> list) {
        List<ClassKnowledgeExportResp> resps = Lists.newArrayList();
        list.forEach(item -> {
            ClassKnowledgeExportResp exportResp = new ClassKnowledgeExportResp();
            // Copies same-named, type-compatible properties via Spring BeanUtils; unmatched
            // properties stay at their defaults.
            BeanUtils.copyProperties(item, exportResp);
            resps.add(exportResp);
        });
        return resps;
    }

    /**
     * Builds the whole workbook in memory before touching the response: two header rows, then one
     * row per student from row 2. It then streams the workbook as the download.
     */
    private void doExportUserAnswer(HttpServletResponse response, List<ClassUserAnswerResp> respList)
            throws Exception {
        Workbook workbook = new XSSFWorkbook();
        // 创建sheet页
        Sheet sheet = workbook.createSheet("学员数据统计");
        setExportTitle(sheet, workbook, respList);
        fillExportData(sheet, workbook, respList);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = dateFormat.format(new Date());
        //  导出文件名称 学员数据统计_yyyyMMdd.HHmmss.xlsx
        String fileName = "学员数据统计_" + formatDateStr + ".xlsx";

        // Clears any headers and buffered content set earlier, so only the headers below go out.
        response.reset();
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", -1);
        // The file name's bytes in the platform default charset are reinterpreted as ISO-8859-1,
        // so the raw bytes pass through the header unchanged. How the non-ASCII name displays
        // depends on that charset and the client.
        response.addHeader("Content-Disposition",
                "attachment; filename=\"" + new String(fileName.getBytes(),
                        StandardCharsets.ISO_8859_1) + "\"");

        OutputStream os = response.getOutputStream();
        workbook.write(os);
        // The stream is closed before the workbook, after all bytes are written.
        os.close();
        workbook.close();
    }

    /**
     * Lays out a two-row header. The student title spans rows 0–1 in column 0, and the accuracy
     * title spans columns 1..n on row 0 with each point name below it on row 1. Four summary
     * columns follow, each spanning both rows.
     */
    private void setExportTitle(Sheet sheet, Workbook workbook, List<ClassUserAnswerResp> respList) {
        //创建一行：表头
        Row row0 = sheet.createRow(0);

        List<ClassKnowledgeDto> knowledgeList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(respList)) {
            // Knowledge columns come from the first student's list. getClassAnswerMap gives every
            // student the same points in the same order, so columns line up for all rows.
            knowledgeList = respList.get(0).getKnowledgeList();
            if (knowledgeList == null) {
                knowledgeList = Lists.newArrayList();
            }
        }

        Cell studentTitleCell = row0.createCell(0);
        studentTitleCell.setCellValue("学员");
        studentTitleCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));

        Cell knowledgeTitleCell = row0.createCell(1);
        knowledgeTitleCell.setCellValue("知识点正确率");
        knowledgeTitleCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        // A single knowledge column needs no merged region, so merging starts at two columns.
        if (knowledgeList.size() > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, knowledgeList.size()));
        }
        Row knowledgePointsTitleRow = sheet.createRow(1);
        int size = knowledgeList.size();
        for (int i = 0; i < size; i++) {
            Cell knowledgePointTitleCell = knowledgePointsTitleRow.createCell(i + 1);
            knowledgePointTitleCell.setCellValue(knowledgeList.get(i).getName());
            knowledgePointTitleCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        }

        int indexAfterKnow = knowledgeList.size();
        //  若为0，那么整体题量和排名分别要加1
        if(knowledgeList.size() == 0){
            // With no knowledge columns, column 1 still holds the accuracy title, so the summary
            // columns start at 2. With 3 points they occupy columns 4–7, and with none they occupy
            // columns 2–5.
            indexAfterKnow = 1;
        }

        // Column order is overall finish count, class rank, overall rank and class finish count,
        // the same order fillExportData writes.
        Cell finishTotalCountCell = row0.createCell(indexAfterKnow + 1);
        finishTotalCountCell.setCellValue("整体题量");
        finishTotalCountCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, indexAfterKnow + 1, indexAfterKnow + 1));

        Cell classTotalRankCell = row0.createCell(indexAfterKnow + 2);
        classTotalRankCell.setCellValue("班级排名");
        classTotalRankCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, indexAfterKnow + 2, indexAfterKnow + 2));

        Cell finishTotalRankCell = row0.createCell(indexAfterKnow + 3);
        finishTotalRankCell.setCellValue("整体排名");
        finishTotalRankCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, indexAfterKnow + 3, indexAfterKnow + 3));

        Cell finishCountCell = row0.createCell(indexAfterKnow + 4);
        finishCountCell.setCellValue("班级题量");
        finishCountCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, indexAfterKnow + 4, indexAfterKnow + 4));


    }

    /**
     * Writes one row per student from row 2, below the two header rows, using the same column
     * offsets as setExportTitle so values land under their titles.
     */
    private void fillExportData(Sheet sheet, Workbook workbook, List<ClassUserAnswerResp> respList) {
        if (CollectionUtils.isEmpty(respList)) {
            return;
        }

        int size = respList.size();
        for (int i = 0; i < size; i++) {
            int startRowIndex = 2 + i;
            String userName = respList.get(i).getUserName();
            if (StringUtils.isBlank(userName)) {
                // Falls back to the mobile number when the student has no name, and to an empty
                // cell when both are missing.
                userName = respList.get(i).getUserMobile();
            }

            List<ClassKnowledgeDto> knowledgeList = respList.get(i).getKnowledgeList();
            if (knowledgeList == null) {
                knowledgeList = Lists.newArrayList();
            }
            //填充数据
            Row dataRow = sheet.createRow(startRowIndex);
            Cell studentCell = dataRow.createCell(0);
            studentCell.setCellValue(userName != null ? userName : "");
            studentCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
            int kSize = knowledgeList.size();
            for (int j = 0; j < kSize; j++) {
                // The right rate string is written as given; null becomes an empty cell.
                String rightRate = knowledgeList.get(j).getRightRate();
                Cell knowDataCell = dataRow.createCell(j + 1);
                knowDataCell.setCellValue(rightRate != null ? rightRate : "");
                knowDataCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
            }

            int indexAfterKnow = knowledgeList.size();
            // The same offset rule as the header applies, so a student without knowledge entries
            // still puts the summary values in columns 2–5.
            if(knowledgeList.size() == 0){
                indexAfterKnow = 1;
            }

            Integer finishTotalCount = respList.get(i).getFinishTotalCount();
            Cell finishTotalCountCell = dataRow.createCell(indexAfterKnow + 1);
            finishTotalCountCell.setCellValue(finishTotalCount != null ? finishTotalCount.toString() : "");
            finishTotalCountCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));

            Integer classTotalRank = respList.get(i).getClassTotalRank();
            Cell classTotalRankCell = dataRow.createCell(indexAfterKnow + 2);
            classTotalRankCell.setCellValue(classTotalRank != null ? classTotalRank.toString() : "");
            classTotalRankCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));

            Integer finishTotalRank = respList.get(i).getFinishTotalRank();
            Cell finishTotalRankCell = dataRow.createCell(indexAfterKnow + 3);
            finishTotalRankCell.setCellValue(finishTotalRank != null ? finishTotalRank.toString() : "");
            finishTotalRankCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));

            Integer finishCount = respList.get(i).getFinishCount();
            Cell finishCountCell = dataRow.createCell(indexAfterKnow + 4);
            finishCountCell.setCellValue(finishCount != null ? finishCount.toString() : "");
            finishCountCell.setCellStyle(ExcelUtils.getCenterCellStyle(workbook));
        }
        // Column widths use POI units of 1/256 character. With 3 points totalColumn is 6: columns
        // 0–3 auto-size, column 4 gets 2560 (10 characters), and columns 5 and 6 get 5120 (20
        // characters). With no knowledge columns only column 0 is sized, at 5120.
        int totalColumn = 0;
        if (CollectionUtils.isNotEmpty(respList.get(0).getKnowledgeList())) {
            totalColumn = respList.get(0).getKnowledgeList().size() + 3;
        }
        for (int i = 0; i <= totalColumn; i++) {
            if (i == totalColumn - 2) {
                sheet.setColumnWidth(i, 2560);
            } else if (i == totalColumn || i == totalColumn - 1) {
                sheet.setColumnWidth(i, 5120);
            } else {
                sheet.autoSizeColumn(i);
            }
        }


    }

    /**
     * Resolves the logged-in user from LoginUtils. It fails with IllegalArgumentException through
     * Guava Preconditions when the user or its bizId is missing, so the bizId used to scope every
     * query is never null.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        return currentUserInfo;
    }

}
