/*
 * Builds a per-student learning dashboard for the current user's business. list narrows students
 * by name, supervisor and class filters and pages them through the class service. It then joins
 * names, class memberships, in-memory class ranks, overall question counts and per-knowledge-point
 * accuracy into one row per student, running the per-student assembly on a fixed thread pool whose
 * tasks only read maps built beforehand. exportStudentData calls list once with a page of one to
 * get knowledge column titles, then in pages of 2000 until a page comes back empty, buffering the
 * workbook in memory before copying it to the response. knowledgeStatistics reports accuracy for
 * the direct children of one knowledge point.
 */
package cn.mirevo.teach.assistant.studata.service;

import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.stuclient.dto.KnowledgeAccuracy;
import cn.mirevo.teach.assistant.stuclient.req.LearningReportReq;
import cn.mirevo.teach.assistant.stuclient.rsp.LearningReportRsp;
import cn.mirevo.teach.assistant.stuclient.service.LearningReportService;
import cn.mirevo.teach.assistant.studata.req.StudentDataReqDto;
import cn.mirevo.teach.assistant.studata.req.StudentKnowledgeReqDto;
import cn.mirevo.teach.assistant.studata.resp.StudentDataRespDto;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.resp.ClassKnowledgeDto;
import cn.mirevo.teach.common.resp.StudentClassInfoDto;
import cn.mirevo.teach.common.service.UserRoleCommonService;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.trade.dto.ClassQueryReqDto;
import cn.mirevo.trade.dto.ClassSimpleInfoDto;
import cn.mirevo.trade.dto.StuIdsByClassIdsRespDto;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.service.TradeClassService;
import cn.mirevo.trade.service.TradeStudentService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.service.ScrmOrgService;
import com.kuaike.scrm.common.service.dto.resp.ScrmOrgRespDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StudentDataServiceImpl implements StudentDataService {

    @Resource
    private TradeClassService tradeClassService;
    @Resource
    private TradeStudentService tradeStudentService;

    @Resource
    private UserRoleCommonService userRoleCommonService;

    @Resource
    private AnswerEsService answerEsService;

    @Resource
    private ScrmOrgService scrmOrgService;

    @Resource
    private ExamResultMapper examResultMapper;

    @Resource
    private StuTotalRankMapper stuTotalRankMapper;

    @Resource
    private KnowledgePointMapper knowledgePointMapper;

    @Resource
    private LearningReportService learningReportService;

    /**
     * Each filter that finds nothing (name query, supervisor, classes, paged students, class
     * intersection) returns an empty list at once. On success the total count is written back into
     * the caller's PageDto as a side effect.
     */
    @Override
    public List<StudentDataRespDto> list(StudentDataReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("student data list,req:{},operatorId:{}", reqDto, userInfo.getId());
        // 按学生名称先查询
        Set<Long> studentIds = null;
        // A blank query leaves studentIds null, meaning no name filter. A non-blank query that
        // matches nobody ends the call, so studentIds is either null or non-empty from here on.
        if (StringUtils.isNotBlank(reqDto.getStuQuery())) {
            studentIds = tradeStudentService.getStudentIds(userInfo.getBizId(), reqDto.getStuQuery());
            if (CollectionUtils.isEmpty(studentIds)) {
                log.info("根据bizId:{},stuQuery:{}未查询到学员", userInfo.getBizId(), reqDto.getStuQuery());
                return Collections.emptyList();
            }
        }

        // 获取管理人员
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();

        // 指定督学时只保留该督学
        if (Objects.nonNull(reqDto.getSupervisorId())) {
            // The requested supervisor must be among the users the current operator manages; any
            // other id yields an empty result rather than an error.
            if (!manageUserIds.contains(reqDto.getSupervisorId())) {
                log.info("manageUserIds不包含supervisorId:{}", reqDto.getSupervisorId());
                return Collections.emptyList();
            }
            // Narrows the manage set to the one supervisor, so the class query below only covers
            // that supervisor's classes.
            manageUserIds.retainAll(Collections.singletonList(reqDto.getSupervisorId()));
        }
        ClassQueryReqDto classQueryReq = reqDto.convert2ClassQueryReqDto(userInfo.getBizId(), manageUserIds);
        // 根据参数获取班级
        Set<Long> classIds = tradeClassService.getClassIds(classQueryReq);
        if (CollectionUtils.isEmpty(classIds)) {
            log.info("根据条件classQueryReq:{}未查询到班级", classQueryReq);
            return Collections.emptyList();
        }
        // 根据班级分页查询学生
        List<Long> classIdList = new ArrayList<>(classIds);
        // Passes null instead of an empty list when there is no name filter, so paging then spans
        // every student in the matched classes.
        StuIdsByClassIdsRespDto stuIdsByClassIdsRespDto =
                tradeClassService.getStuIdsByClassIdsPageDto(userInfo.getBizId(), classIdList, CollectionUtils.isEmpty(studentIds) ? null : new ArrayList<>(studentIds), reqDto.getPageDto());
        if (CollectionUtils.isEmpty(stuIdsByClassIdsRespDto.getStudentIds())) {
            log.info("根据tradeClassService.getStuIdsByClassIdsPageDto({},{},{},{})未查询到记录", userInfo.getBizId(), classIdList, studentIds, reqDto.getPageDto());
            return Collections.emptyList();
        }

        Set<Long> pagedStudentIdSet = stuIdsByClassIdsRespDto.getStudentIds();
        ArrayList<Long> pagedStudentIds = new ArrayList<>(pagedStudentIdSet);
        if (CollectionUtils.isEmpty(pagedStudentIds)) {
            log.info("根据classIds,studentIds未查询到记录: classId{}", classIds);
            return Collections.emptyList();
        }

        // The count comes from the paged response, i.e. the total across all pages, not the size
        // of this page.
        int count = stuIdsByClassIdsRespDto.getPageDto().getCount();
        // 设置总数
        if (reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(count);
        }

        // 获取学生姓名
        List<StuInfoDto> stuInfoDtos = tradeStudentService.getStuInfoByIds(new ArrayList<>(pagedStudentIds));
        // Collectors.toMap throws IllegalStateException if the student service returns two rows
        // with the same id.
        Map<Long, StuInfoDto> stuId2StuInfoDto = stuInfoDtos.stream().collect(Collectors.toMap(StuInfoDto::getId, Functions.identity()));

        // 获取学生所在班级
        Map<Long, List<Long>> studentId2ClassIdsMap = tradeClassService.getClassByStuIds(userInfo.getBizId(), pagedStudentIds);

        // Keeps, for each student, only the classes that matched the query. Example: a student in
        // classes {1,2,3} with query classes {2,3,4} keeps {2,3}. filteredClassIds is the union of
        // these kept sets.
        Map<Long, Set<Long>> studentId2ClassIdSetMap = Maps.newHashMap();
        Set<Long> filteredClassIds = Sets.newHashSet();
        for (Map.Entry<Long, List<Long>> studentId2ClassIds : studentId2ClassIdsMap.entrySet()) {
            Set<Long> studentClassIds = new HashSet<>(studentId2ClassIds.getValue());
            // 取交集
            studentClassIds.retainAll(classIds);
            studentId2ClassIdSetMap.put(studentId2ClassIds.getKey(), studentClassIds);
            filteredClassIds.addAll(studentClassIds);
        }

        if (CollectionUtils.isEmpty(filteredClassIds)) {
            log.info("根据 filteredClassIds 未查询到班级信息: filteredClassIds{}", filteredClassIds);
            return Collections.emptyList();
        }

        List<ClassSimpleInfoDto> classSimpleInfoDtos = tradeClassService.getClassSimpleInfoByIds(userInfo.getBizId(), filteredClassIds);
        // Same toMap rule as above: a duplicate classId from the class service makes this collect
        // throw.
        Map<Long, ClassSimpleInfoDto> classId2SimpleInfoMap = classSimpleInfoDtos.stream().collect(Collectors.toMap(ClassSimpleInfoDto::getClassId, Functions.identity()));

        // 按班级Id查询所有已完成学生Id
        List<UserQuestionDto> userQuestionDtos = answerEsService.queryStudentClassFinishQuestion(filteredClassIds, userInfo.getBizId());
        Map<Long, Set<Long>> classId2StudentIdsMap = Maps.newHashMap();
        List<Long> totalStudentIds = Lists.newArrayList();
        // Builds classId → students who finished questions in that class, plus a de-duplicated
        // list of those students across all classes, which feeds the rank query below.
        for (UserQuestionDto userQuestionDto : userQuestionDtos) {
            if (!totalStudentIds.contains(userQuestionDto.getUserId())) {
                totalStudentIds.add(userQuestionDto.getUserId());
            }
            Set<Long> classStudentIds = classId2StudentIdsMap.get(userQuestionDto.getClassId());
            // isEmpty also covers the null returned for a class seen for the first time.
            if (CollectionUtils.isEmpty(classStudentIds)) {
                classStudentIds = Sets.newHashSet();
            }
            classStudentIds.add(userQuestionDto.getUserId());
            classId2StudentIdsMap.put(userQuestionDto.getClassId(), classStudentIds);
        }

        // 分批查询学生总体排名
        List<StuTotalRank> stuTotalRankList = new ArrayList<>();
        // Chunks of 500 cap the id list of each mapper call; for example 1200 ids give calls of
        // 500, 500 and 200.
        List<List<Long>> partitions = Lists.partition(totalStudentIds, 500);
        for (List<Long> partStudentIds : partitions) {
            List<StuTotalRank> partStuTotalRanks = stuTotalRankMapper.queryListByUserIds(userInfo.getBizId(),partStudentIds);
            if (CollectionUtils.isNotEmpty(partStuTotalRanks)) {
                stuTotalRankList.addAll(partStuTotalRanks);
            }
        }

        // 按学生Id索引总体排名
        Map<Long, StuTotalRank> userId2TotalRankMap = stuTotalRankList.stream()
                .collect(Collectors.toMap(StuTotalRank::getUserId, Function.identity(), (k1, k2) -> k2));

        // Class ranks are computed only among students who have finished questions in that class
        // and have a total-rank row, not among every class member. Students absent from this map
        // get no class rank.
        Map<Long, Map<Long, Integer>> classId2UserId2RankMap = Maps.newHashMap();
        for (Map.Entry<Long, Set<Long>> entry : classId2StudentIdsMap.entrySet()) {
            Long classId = entry.getKey();
            List<StuTotalRank> stuTotalRanks = Lists.newArrayList();
            for (Long stuId : entry.getValue()) {
                if (userId2TotalRankMap.containsKey(stuId)) {
                    stuTotalRanks.add(userId2TotalRankMap.get(stuId));
                }
            }
            // 对 stuTotalRank 进行排序，并计算排名
            Map<Long, Integer> classRankMap = new HashMap<>();
            // Ranks run 1..n in descending finishCount. Ties still get distinct, consecutive
            // ranks: counts 30, 20, 20 become 1, 2, 3. The order of the two 20s follows the set's
            // iteration order.
            AtomicInteger rank = new AtomicInteger(1); // 从1开始编号
            stuTotalRanks.stream()
                    .sorted(Comparator.comparingInt(StuTotalRank::getFinishCount).reversed()) // 按刷题个数降序排序
                    .forEach(student -> {
                        classRankMap.put(student.getUserId(), rank.getAndIncrement());
                    });

            // 将 classRankMap 添加到 classId2UserId2RankMap 中
            classId2UserId2RankMap.put(classId, classRankMap);
        }

        // 查询总体做题排名
        LearningReportReq learningReportReq = new LearningReportReq();
        learningReportReq.setStartDate(reqDto.getStartDate());
        learningReportReq.setEndDate(reqDto.getEndDate());
        Long bizId = userInfo.getBizId();
        // One search covers the date range for the whole business; each task later pulls its own
        // student's count and rank out of this shared response.
        SearchResponse searchResponse = learningReportService.executeSearchRank(learningReportReq, bizId);
        // 获取所有学员的统计信息
        // 批量取出UserKnowledgeStatic 进行内存计算
        List<UserKnowledgeStatic> userKnowledgeStaticList = learningReportService.fetchUserKnowledgeStatistics(pagedStudentIds, bizId);
        // Grouping by userId lets each task look up its own statistics without another query.
        Map<Long, List<UserKnowledgeStatic>> staticsMap = userKnowledgeStaticList.stream().collect(Collectors.groupingBy(UserKnowledgeStatic::getUserId));
        List<KnowledgePoint> knowledgePointList = learningReportService.getknowledgePointList(bizId);

        // 批量查询所有学员的范围统计
        MultiSearchResponse multiSearchResponse = learningReportService.mutiSearchRange(learningReportReq, bizId, pagedStudentIds);

        // 获取所有一级知识点，作为无统计数据时的默认列表
        List<KnowledgePoint> firstLevelList = knowledgePointList.stream().filter(point -> point.getLevel()==0).collect(Collectors.toList());
        // Fallback knowledge list for students whose computed accuracy list is empty, so every row
        // still carries the first-level knowledge columns.
        List<KnowledgeAccuracy> initKnowledgeAccuracyList = learningReportService.initKnowledgeAccuracyList(firstLevelList,bizId);

        // 每个学员的信息并发处理
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<Future<StudentDataRespDto>> futures = new ArrayList<>();
        List<StudentDataRespDto> respDtos = Collections.synchronizedList(new ArrayList<>());
        
        for (Long studentId : pagedStudentIds) {
            // The lambda needs a StuInfoDto for every paged id and a class set for every student;
            // a missing entry throws inside the task, which the future loop below catches.
            futures.add(executorService.submit(() -> {
                StudentDataRespDto respDto = new StudentDataRespDto();
                respDto.setStudentId(studentId);
                respDto.setStudentName(stuId2StuInfoDto.get(studentId).getName());

                // 学生所在班级及班级排名
                Set<Long> stuClassIds = studentId2ClassIdSetMap.get(studentId);
                List<StudentClassInfoDto> studentClassInfos = new ArrayList<>();
                for (Long stuClassId : stuClassIds) {
                    StudentClassInfoDto studentClassInfo = new StudentClassInfoDto();
                    ClassSimpleInfoDto classInfoDto = classId2SimpleInfoMap.get(stuClassId);
                    studentClassInfo.setBranchSchoolName(classInfoDto.getBranchSchoolName());
                    studentClassInfo.setClassCode(classInfoDto.getClassCode());
                    studentClassInfo.setClassName(classInfoDto.getClassName());
                    Map<Long, Integer> userId2RankMap = classId2UserId2RankMap.get(stuClassId);
                    // The class rank is set only when the student appears in that class's rank
                    // map, i.e. finished questions there and has a total-rank row; otherwise the
                    // field is left unset.
                    if (MapUtils.isNotEmpty(userId2RankMap) && userId2RankMap.containsKey(studentId)) {
                        studentClassInfo.setClassTotalRank(userId2RankMap.get(studentId));
                    }
                    studentClassInfos.add(studentClassInfo);
                }
                respDto.setStudentClassInfos(studentClassInfos);

                // A null report means the student is absent from the rank search, and the total
                // count and rank stay unset.
                LearningReportRsp learningReportRsp = learningReportService.querySecondReportRangeByUserId(searchResponse,studentId);
                if(learningReportRsp!=null){
                    respDto.setFinishTotalCount(learningReportRsp.getQuestionTotal()); // 总体做题数
                    respDto.setFinishTotalRank(learningReportRsp.getRank());// 总体做题排名 
                }
                respDto.setMockExamAvgScore(null);

                SearchResponse rangeSearchResponse = learningReportService.getRangeSearchResponse(multiSearchResponse,studentId);
                // 计算知识点正确率
                List<KnowledgeAccuracy> knowledgeAccuracyList = learningReportService.queryRangeByUserId(learningReportReq, bizId, studentId,staticsMap,knowledgePointList,rangeSearchResponse,Boolean.FALSE);

                List<ClassKnowledgeDto> knowledgeList = new ArrayList<>();
                respDto.setKnowledgeList(knowledgeList);
                // An empty accuracy list falls back to the shared first-level default list built
                // before the pool started.
                List<KnowledgeAccuracy> knowledgeSourceList = CollectionUtils.isNotEmpty(knowledgeAccuracyList) ? knowledgeAccuracyList : initKnowledgeAccuracyList;
                for (KnowledgeAccuracy knowledgeAccuracy : knowledgeSourceList) {
                    ClassKnowledgeDto classKnowledgeDto = new ClassKnowledgeDto();
                    classKnowledgeDto.setNum(knowledgeAccuracy.getNum());
                    classKnowledgeDto.setName(knowledgeAccuracy.getName());
                    
                    classKnowledgeDto.setFinishCount(knowledgeAccuracy.getQuestionTotal());
                    classKnowledgeDto.setRightRate(knowledgeAccuracy.getAccuracy());
                    classKnowledgeDto.setWrongCount(KnowledgeAccuracy.calculateWrongCount(knowledgeAccuracy));
                    knowledgeList.add(classKnowledgeDto);
                }
                return respDto;
            }));
        }

        // Futures are read in submission order, so results follow pagedStudentIds order. A task
        // that threw is logged and its student left out, so the list can be shorter than the page.
        for (Future<StudentDataRespDto> future : futures) {
            try {
                respDtos.add(future.get());
            } catch (Exception e) {
                log.error("处理 studentId 时发生错误", e);
            }
        }

        // 关闭线程池
        executorService.shutdown();
        try {
            executorService.awaitTermination(1, TimeUnit.HOURS);
            return respDtos;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams an .xlsx of every student matching req. The header row has fixed columns plus one
     * column per knowledge point, and data rows are filled page by page from list. The request's
     * PageDto is modified in place along the way.
     */
    @Override
    public void exportStudentData(StudentDataReqDto req, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("student data export, req: {}, operatorId: {}", JsonUtil.toStr(req), userInfo.getId());
        // A new SimpleDateFormat per call, since instances are not thread-safe; the timestamp
        // makes each file name distinct per second.
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "学生信息_" + formatDateStr + ".xlsx";
        String sheetName = "学生信息统计";

        response.setContentType("application/vnd.ms-excel");
        response.setCharacterEncoding("utf-8");


        try {
            // The file name is URL-encoded for the header; if encoding fails, only the header is
            // skipped and the export continues.
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Error encoding file name", e);
        }

        // The entire workbook is built in memory before anything reaches the response, so memory
        // use grows with the number of rows.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             ExcelWriter excelWriter = EasyExcel.write(outputStream).build()) {

            WriteSheet writeSheet = EasyExcel.writerSheet(sheetName).build();

            // 写入头部
            List<List<String>> head = new ArrayList<>();
            List<String> header = new ArrayList<>(Arrays.asList("学生姓名", "班级名称", "班级编号", "班级排名",
                    "开课分校", "整体题量", "整体排名"));

            // 获取第一页数据以写入知识点标题
            PageDto pageDto = req.getPageDto();
            if (pageDto == null) {
                pageDto = new PageDto();
            }
            pageDto.setPageNum(1);
            pageDto.setPageSize(1);
            req.setPageDto(pageDto);

            // Titles come from the first student's knowledge list. Data rows append each student's
            // own rates in list order, so they line up with these titles when every student's list
            // has the same order and length as the first student's.
            List<StudentDataRespDto> firstBatch = list(req);
            if (CollectionUtils.isNotEmpty(firstBatch) && CollectionUtils.isNotEmpty(firstBatch.get(0).getKnowledgeList())) {
                for (ClassKnowledgeDto knowledgeDto : firstBatch.get(0).getKnowledgeList()) {
                    header.add(knowledgeDto.getName());
                }
            }
            head.add(header);
            // The header is written through the same data write call, as the first row of the
            // sheet.
            excelWriter.write(head, writeSheet);

            // 分批数据导出
            int batchSize = 2000;
            int pageIndex = 1;
            List<StudentDataRespDto> batchData;
            // Each pass reruns the whole list pipeline for one page of 2000 students. Example:
            // 4500 students give pages of 2000, 2000 and 500, and the empty fourth page ends the
            // loop.
            do {
                pageDto.setPageNum(pageIndex);
                pageDto.setPageSize(batchSize);
                req.setPageDto(pageDto);
                batchData = list(req);
                if (CollectionUtils.isNotEmpty(batchData)) {
                    List<List<Object>> dataRows = new ArrayList<>();
                    log.info("开始写入Excel...");
                    for (StudentDataRespDto resp : batchData) {
                        List<StudentClassInfoDto> studentClassInfos = resp.getStudentClassInfos();
                        if (CollectionUtils.isNotEmpty(studentClassInfos)) {
                            // One row per kept class: a student in two matched classes yields two
                            // rows that repeat the overall count, rank and rates, and a student
                            // with no classes yields none.
                            for (StudentClassInfoDto studentClassInfo : studentClassInfos) {
                                List<Object> row = new ArrayList<>();
                                row.add(resp.getStudentName());
                                row.add(studentClassInfo.getClassName());
                                row.add(studentClassInfo.getClassCode());
                                row.add(studentClassInfo.getClassTotalRank());
                                row.add(studentClassInfo.getBranchSchoolName());
                                row.add(resp.getFinishTotalCount());
                                row.add(resp.getFinishTotalRank());
                                List<ClassKnowledgeDto> knowledgeDtos = resp.getKnowledgeList();
                                if (CollectionUtils.isNotEmpty(knowledgeDtos)) {
                                    for (ClassKnowledgeDto knowledgeDto : knowledgeDtos) {
                                        row.add(knowledgeDto.getRightRate());
                                    }
                                }
                                dataRows.add(row);
                            }
                        }
                    }
                    excelWriter.write(dataRows, writeSheet);
                    pageIndex++;
                }
            } while (CollectionUtils.isNotEmpty(batchData));
            // finish flushes the workbook into the byte buffer; it must run before toByteArray, or
            // the copied bytes would be incomplete.
            excelWriter.finish();
            log.info("写入Excel...完成");

            // A failure while writing to the response is only logged, so the client may receive a
            // truncated file with no error status.
            try (ServletOutputStream servletOutputStream = response.getOutputStream()) {
                servletOutputStream.write(outputStream.toByteArray());
                servletOutputStream.flush();
            } catch (IOException e) {
                log.error("Error writing output stream to response", e);
            }
        } catch (IOException e) {
            log.error("Error during student data export", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "班级学员导出出错");
        }
    }

    /**
     * Returns the organisations of the current user's business, straight from the org service.
     */
    @Override
    public List<ScrmOrgRespDto> scrmOrgList() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("scrmOrgList,operatorId:{}", userInfo.getId());
        return scrmOrgService.queryList(userInfo.getBizId());
    }

    /**
     * Returns one entry per direct child of the knowledge point named by knowledgeNum. Entries
     * carry the current student's counts and accuracy where data exists, and only num and name
     * otherwise.
     */
    @Override
    public List<ClassKnowledgeDto> knowledgeStatistics(StudentKnowledgeReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("knowledgeStatistics,reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        // 1.参数校验
        reqDto.validate();

        // 2.根据knowledgeNum查询知识点
        KnowledgePoint knowledgePoint = knowledgePointMapper.queryByNum(reqDto.getKnowledgeNum());
        if (knowledgePoint == null) {
            log.info("根据knowledgeNum:{}未查询到记录", reqDto.getKnowledgeNum());
            return Collections.emptyList();
        }
        // 3.根据pid查询子知识点
        List<KnowledgePoint> knowledgePoints = knowledgePointMapper.queryByBizIdAndPid(userInfo.getBizId(), knowledgePoint.getId());
        if (CollectionUtils.isEmpty(knowledgePoints)) {
            log.info("知识点:{}下没有子知识点", knowledgePoint.getId());
            return Collections.emptyList();
        }
        // Output order follows this map's iteration, so no particular ordering of children is
        // guaranteed.
        Map<Long, KnowledgePoint> knowledgeId2KnowledgePointMap = knowledgePoints.stream().collect(Collectors.toMap(KnowledgePoint::getId, Functions.identity()));

        LearningReportReq learningReportReq = new LearningReportReq();
        learningReportReq.setStartDate(reqDto.getStartDate());
        learningReportReq.setEndDate(reqDto.getEndDate());
        // 4.获取学生知识点正确率
        List<KnowledgeAccuracy> userKnowledgeAccuracies = learningReportService.queryRangeByUserId(
                learningReportReq, userInfo.getBizId(), reqDto.getStudentId(), null, learningReportService.getknowledgePointList(userInfo.getBizId()), null, Boolean.TRUE);
        
        Map<String, KnowledgeAccuracy> knowledgeAccuraciesMap = new HashMap<>();
        // Flattens the top-level accuracies and their direct children into one map keyed by num;
        // deeper levels are not added. A duplicate num among one entry's children makes toMap
        // throw, while a repeat across entries overwrites the earlier one.
        for (KnowledgeAccuracy userKnowledgeAccuracy : userKnowledgeAccuracies) {
            knowledgeAccuraciesMap.put(userKnowledgeAccuracy.getNum(), userKnowledgeAccuracy);
            // 添加其他层级的数据
            if (userKnowledgeAccuracy.getChildren() != null) {
                Map<String, KnowledgeAccuracy> subKnowledgeAccuraciesMap = userKnowledgeAccuracy.getChildren().stream().collect(Collectors.toMap(KnowledgeAccuracy::getNum, Function.identity()));
                knowledgeAccuraciesMap.putAll(subKnowledgeAccuraciesMap);
            }
        }

        // 组装返回
        List<ClassKnowledgeDto> classKnowledgeDtos = Lists.newArrayList();
        for (Map.Entry<Long, KnowledgePoint> entry : knowledgeId2KnowledgePointMap.entrySet()) {
            KnowledgePoint subKnowledgePoint = entry.getValue();
            ClassKnowledgeDto classKnowledgeDto = new ClassKnowledgeDto();
            classKnowledgeDtos.add(classKnowledgeDto);
            classKnowledgeDto.setNum(subKnowledgePoint.getNum());
            classKnowledgeDto.setName(subKnowledgePoint.getName());
            KnowledgeAccuracy knowledgeAccuracy = knowledgeAccuraciesMap.get(subKnowledgePoint.getNum());
            // Level, counts and rate are set only when accuracy data exists for the child;
            // otherwise the entry keeps just num and name.
            if (knowledgeAccuracy != null) {
                classKnowledgeDto.setFinishCount(knowledgeAccuracy.getQuestionTotal());
                classKnowledgeDto.setWrongCount(KnowledgeAccuracy.calculateWrongCount(knowledgeAccuracy));
                classKnowledgeDto.setLevel(subKnowledgePoint.getLevel());
                classKnowledgeDto.setRightRate(knowledgeAccuracy.getAccuracy());
            }
        }
        return classKnowledgeDtos;
    }

}
