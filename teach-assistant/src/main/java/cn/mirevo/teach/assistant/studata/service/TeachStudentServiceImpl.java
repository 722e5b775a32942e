/*
 * Builds two per-student reports for TeachStudentService. getGlobalReportByStudentId takes the
 * student's total finished count, total rank and per-knowledge-point accuracy from
 * LearningReportService. For each class that TradeClassService links to the student, it then ranks
 * the student among that class's answerers by the finishCount of their StuTotalRank rows.
 * getClassExamData turns a class code into a class id and lists that class's exams. It joins the
 * student's ExamResult rows, wrong answers read through AnswerEsService and stored
 * StuClassExamRank rows into one response item per exam. Each method calls req.validate() before
 * its first query, and the only state shared between calls is the injected collaborators.
 */
package cn.mirevo.teach.assistant.studata.service;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.dto.ClassExamParams;
import cn.mirevo.teach.assistant.dao.dto.ClassExamQueryDto;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.StuClassExamRank;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuClassExamRankMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.stuclient.dto.KnowledgeAccuracy;
import cn.mirevo.teach.assistant.stuclient.req.LearningReportReq;
import cn.mirevo.teach.assistant.stuclient.rsp.LearningReportRsp;
import cn.mirevo.teach.assistant.stuclient.service.LearningReportService;
import cn.mirevo.teach.common.req.StudentClassExamDataReq;
import cn.mirevo.teach.common.req.StudentGlobalReportReq;
import cn.mirevo.teach.common.resp.ClassKnowledgeDto;
import cn.mirevo.teach.common.resp.StudentClassExamDataResp;
import cn.mirevo.teach.common.resp.StudentClassInfoDto;
import cn.mirevo.teach.common.resp.StudentGlobalReportResp;
import cn.mirevo.teach.common.service.TeachStudentService;
import cn.mirevo.trade.dto.ClassSimpleInfoDto;
import cn.mirevo.trade.service.TradeClassService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TeachStudentServiceImpl implements TeachStudentService {

    private static final Logger log = LoggerFactory.getLogger(TeachStudentServiceImpl.class);

    @Resource
    private LearningReportService learningReportService;

    @Resource
    private TradeClassService tradeClassService;

    @Resource
    private AnswerEsService answerEsService;

    @Resource
    private StuTotalRankMapper stuTotalRankMapper;

    @Resource
    private ClassExamMapper classExamMapper;

    @Resource
    private ExamResultMapper examResultMapper;

    @Resource
    private StuClassExamRankMapper stuClassExamRankMapper;


    /**
     * Assembles the report in order: overall rank, knowledge-point rows, then per-class ranks. The
     * class part is skipped entirely when the student has no classes.
     */
    @Override
    public StudentGlobalReportResp getGlobalReportByStudentId(StudentGlobalReportReq req) {
        log.info("getGlobalReportByStudentId req:{}", req);
        req.validate();
        StudentGlobalReportResp resp = new StudentGlobalReportResp();
        //1.总做题量与总排名
        LearningReportReq learningReportReq = new LearningReportReq();
        Long bizId = req.getBizId();
        Long studentId = req.getStudentId();
        // The same unpopulated LearningReportReq is passed to every learning-report call in this
        // method, while business and student are given as separate arguments.
        SearchResponse searchResponse = learningReportService.executeSearchRank(learningReportReq, bizId);
        LearningReportRsp learningReportRsp = learningReportService.querySecondReportRangeByUserId(searchResponse, studentId);
        //2.获取知识点维度交互信息
        List<UserKnowledgeStatic> userKnowledgeStaticList = learningReportService.fetchUserKnowledgeStatistics(Lists.newArrayList(studentId), bizId);
        // A null report leaves finishTotalCount and finishTotalRank unset instead of zero.
        if(learningReportRsp!=null){
            resp.setFinishTotalCount(learningReportRsp.getQuestionTotal());
            resp.setFinishTotalRank(learningReportRsp.getRank());//总排名
        }
        //3.计算用户知识点排名
        MultiSearchResponse multiSearchResponse = learningReportService.mutiSearchRange(learningReportReq, bizId, Lists.newArrayList(studentId));
        //3.1 执行排名查询
        SearchResponse rangeSearchResponse = learningReportService.getRangeSearchResponse(multiSearchResponse, studentId);
        //4.根据用户的正确率与班级正确率，计算用户的正确率和排名
        //4.1 获取知识点信息
        List<KnowledgePoint> knowledgePointList = learningReportService.getknowledgePointList(bizId);
        // Groups the statistics by user id, the map form that queryRangeByUserId takes.
        Map<Long, List<UserKnowledgeStatic>> staticsMap = userKnowledgeStaticList.stream().collect(Collectors.groupingBy(UserKnowledgeStatic::getUserId));
        //4.1 获取一级分类知识按点（知识点维度的统计信息底线）
        List<KnowledgePoint> firstLevelList = knowledgePointList.stream().filter(a -> a.getLevel().intValue() == 0).collect(Collectors.toList());
        //4.2 初始化知识点维度信息
        List<KnowledgeAccuracy> initKnowledgeAccuracyList = learningReportService.initKnowledgeAccuracyList(firstLevelList,bizId);
        List<KnowledgeAccuracy> knowledgeAccuracyList = learningReportService.queryRangeByUserId(learningReportReq, bizId, studentId, staticsMap, knowledgePointList, rangeSearchResponse, Boolean.FALSE);
        // A null or empty result from queryRangeByUserId falls back to the initialised first-level
        // rows, so the knowledge list is built from those instead of being empty.
        List<KnowledgeAccuracy> knowledgeSourceList = CollectionUtils.isNotEmpty(knowledgeAccuracyList)?knowledgeAccuracyList:initKnowledgeAccuracyList;
        List<ClassKnowledgeDto> knowledgeList = new ArrayList<>();
        // The list is attached before it is filled, and the loop below adds to this same object.
        resp.setKnowledgeList(knowledgeList);
        //把知识点的维度的信息
        for(KnowledgeAccuracy knowledgeAccuracy:knowledgeSourceList){
            ClassKnowledgeDto classKnowledgeDto = new ClassKnowledgeDto();
            classKnowledgeDto.setNum(knowledgeAccuracy.getNum());
            classKnowledgeDto.setName(knowledgeAccuracy.getName());
            classKnowledgeDto.setFinishCount(knowledgeAccuracy.getQuestionTotal());
            classKnowledgeDto.setRightRate(knowledgeAccuracy.getAccuracy());
            classKnowledgeDto.setWrongCount(KnowledgeAccuracy.calculateWrongCount(knowledgeAccuracy));
            knowledgeList.add(classKnowledgeDto);
        }
        //5.查询用户所有班级排名情况
        List<Long> classIds = tradeClassService.queryClassIdByStudentId(bizId, studentId);
        // With no class ids, studentClassInfos is never set on the response.
        if(CollectionUtils.isNotEmpty(classIds)){
            List<UserQuestionDto> userQuestionDtos = answerEsService.queryStudentClassFinishQuestion(new HashSet<>(classIds), bizId);
            Map<Long, Set<Long>> classId2StudentIdsMap = Maps.newHashMap();//班级-学生id映射
            List<Long> totalStudentIds = Lists.newArrayList();//学生id
            // Collects distinct answering students in first-seen order, plus each class's set of
            // answerers. For records (u1,c1), (u2,c1), (u1,c2) this gives [u1,u2], c1 to {u1,u2}
            // and c2 to {u1}.
            for(UserQuestionDto userQuestionDto : userQuestionDtos){
                if (!totalStudentIds.contains(userQuestionDto.getUserId())) {
                    totalStudentIds.add(userQuestionDto.getUserId());
                }
                Set<Long> classStudentIds = classId2StudentIdsMap.get(userQuestionDto.getClassId());
                if(CollectionUtils.isEmpty(classStudentIds)){
                    classStudentIds = Sets.newHashSet();
                }
                classStudentIds.add(userQuestionDto.getUserId());
                classId2StudentIdsMap.put(userQuestionDto.getClassId(), classStudentIds);
            }
            List<ClassSimpleInfoDto> classSimpleInfoDtos = tradeClassService.getClassSimpleInfoByIds(bizId, classIds);
            // Collectors.toMap without a merge function throws IllegalStateException if two
            // entries share a class id.
            Map<Long, ClassSimpleInfoDto> classId2SimpleInfoMap =   classSimpleInfoDtos.stream().collect(Collectors.toMap(ClassSimpleInfoDto::getClassId, Functions.identity()));
            List<StudentClassInfoDto> studentClassInfos = new ArrayList<>();
            List<StuTotalRank> stuTotalRankList = new ArrayList<>();
            // Rank rows are fetched in chunks of at most 500 user ids, so 1200 students give three
            // queries of 500, 500 and 200.
            List<List<Long>> partitions = Lists.partition(totalStudentIds, 500);
            for (List<Long> partStudentIds : partitions) {
                List<StuTotalRank> partStuTotalRanks = stuTotalRankMapper.queryListByUserIds(bizId, partStudentIds);
                if (CollectionUtils.isNotEmpty(partStuTotalRanks)) {
                    stuTotalRankList.addAll(partStuTotalRanks);
                }
            }
            // If a user has more than one rank row, the later one in the list wins.
            Map<Long, StuTotalRank> userId2TotalRankMap = stuTotalRankList.stream().collect(Collectors.toMap(StuTotalRank::getUserId, Function.identity(), (k1, k2) -> k2));
            Map<Long, Map<Long, Integer>> classId2UserId2RankMap = Maps.newHashMap();
            // 按班级计算学生排名
            for( Map.Entry<Long, Set<Long>> entry :classId2StudentIdsMap.entrySet()){
                Long classId = entry.getKey();
                List<StuTotalRank> stuTotalRanks = Lists.newArrayList();
                for(Long stuId : entry.getValue()){
                    // A student who has answered but has no StuTotalRank row yet is left out of
                    // the class ranking and gets no class rank.
                    if (userId2TotalRankMap.containsKey(stuId)) {
                        stuTotalRanks.add(userId2TotalRankMap.get(stuId));
                    }
                }
                // Rank is the 1-based position by finishCount, highest first, and ties never share
                // a rank. Counts A=30, B=50, C=30 give B rank 1, then A and C ranks 2 and 3 in an
                // order set by HashSet iteration. AtomicInteger serves as the counter because the
                // lambda can only capture effectively final variables.
                Map<Long, Integer> classRankMap = new HashMap<>();
                // 创建一个AtomicInteger对象用于控制排名的递增
                AtomicInteger rank = new AtomicInteger(1);
                // 根据完成数量进行排序，并计算排名
                stuTotalRanks.stream()
                        .sorted(Comparator.comparingInt(StuTotalRank::getFinishCount).reversed())
                        .forEach(student -> {
                            // 将学生的排名存入Map
                            classRankMap.put(student.getUserId(), rank.getAndIncrement());
                        });
                classId2UserId2RankMap.put(classId, classRankMap);
            }
            // Output follows the order of classIds. A class with no answerers, or one the student
            // has not answered in, gets no classTotalRank.
            for(Long stuClassId : classIds){
                StudentClassInfoDto studentClassInfo = new StudentClassInfoDto();
                // Every class id needs an entry from getClassSimpleInfoByIds; a missing one leaves
                // classInfoDto null, and the next line then throws NullPointerException.
                ClassSimpleInfoDto classInfoDto = classId2SimpleInfoMap.get(stuClassId);
                studentClassInfo.setBranchSchoolName(classInfoDto.getBranchSchoolName());
                studentClassInfo.setClassCode(classInfoDto.getClassCode());
                studentClassInfo.setClassName(classInfoDto.getClassName());
                Map<Long, Integer> userId2RankMap = classId2UserId2RankMap.get(stuClassId);
                if(MapUtils.isNotEmpty(userId2RankMap) && userId2RankMap.containsKey(studentId)){
                    studentClassInfo.setClassTotalRank(userId2RankMap.get(studentId));
                }
                studentClassInfos.add(studentClassInfo);
            }
            resp.setStudentClassInfos(studentClassInfos);
        }
        return resp;
    }

    /**
     * Builds one item per exam of the class named by classCode, filtered by type when one is
     * given. Each item carries the student's score, wrong question numbers and rank where they
     * exist.
     */
    @Override
    public List<StudentClassExamDataResp> getClassExamData(StudentClassExamDataReq req) {
        log.info("getClassExamData req: {}", req);
        Long bizId = req.getBizId();
        Long studentId = req.getStudentId();
        req.validate();
        Map<String, Long> classNumIdMap = tradeClassService.getIdByNum(Lists.newArrayList(req.getClassCode()));
        // An unknown class code yields an empty map, and a BusinessException is thrown before any
        // exam query.
        if (MapUtils.isEmpty(classNumIdMap)) {
            log.info("list: 根据classCode查询不到记录, bizId:{}, classCode:{}", bizId, req.getClassCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级编码参数异常");
        }
        Long classId = classNumIdMap.get(req.getClassCode());
        ClassExamParams params = new ClassExamParams();
        params.setBizId(bizId);
        params.setClassId(classId);
        if (req.getType() != null) {
            params.setType(req.getType());
        }
        List<ClassExamQueryDto> classExamList = classExamMapper.queryListByParams(params); // 查询班级考试列表
        List<Long> classExamIds = classExamList.stream().map(ClassExamQueryDto::getClassExamId).collect(Collectors.toList());
        List<ExamResult> examResultList = examResultMapper.queryByUserIdAndClassExamIds(studentId, classExamIds);// 根据用户id和班级考试id列表查询考试结果
        // Only exams the student has a result for contribute exam ids, so answers, and with them
        // wrong counts, are fetched just for those.
        List<Long> examIds = examResultList.stream().map(ExamResult::getExamId).collect(Collectors.toList());// 试卷id列表
        List<AnswerEsModel> answerList = answerEsService.queryAnswerFinishedByUserIdAndExamIds(bizId, studentId, examIds);
        List<StudentClassExamDataResp> resps = Lists.newArrayList();
        // The map is keyed by class exam id. Duplicate results for one class exam keep the last
        // one.
        Map<Long, ExamResult> classExamId2ExamResultMap = examResultList.stream().collect(Collectors.toMap(ExamResult::getClassExamId, Function.identity(), (k1, k2) -> k2));
        // An answer counts as wrong only when answerIsRight equals 0.
        List<AnswerEsModel> errorAnswerList = answerList.stream().filter(item -> item.getAnswerIsRight().equals(0)).collect(Collectors.toList());
        // Wrong question sequence numbers are collected per class exam into a set, so repeated
        // wrong answers to one question count once: seqs 3, 3 and 7 give {3, 7} and an errorCount
        // of 2.
        Map<Long, Set<Integer>> classExamId2WrongSeqsSetMap = errorAnswerList.stream().collect(Collectors.groupingBy(AnswerEsModel::getClassExamId, Collectors.mapping(AnswerEsModel::getQuestionSeq, Collectors.toSet())));
        log.info("getClassExamData classExamIds: {}", classExamIds);
        // 查询学生排名
        List<StuClassExamRank> stuClassExamRanks = stuClassExamRankMapper.getListByUserIdAndClassExamIds(studentId, classExamIds);
        // One rank is kept per class exam, and duplicate rows keep the later rank.
        Map<Long, Integer> classExamId2StuRankMap = stuClassExamRanks.stream().collect(Collectors.toMap(StuClassExamRank::getClassExamId, StuClassExamRank::getRank, (k1, k2) -> k2));
        log.info("getClassExamData classExamId2StuRankMap: {}", classExamId2StuRankMap);
        // Every listed exam produces an item, even without a result or rank; missing data leaves
        // those fields unset.
        classExamList.forEach(item -> {
            StudentClassExamDataResp resp = new StudentClassExamDataResp();
            resp.setExamName(item.getName());
            ExamResult examResult = classExamId2ExamResultMap.get(item.getClassExamId());
            if (classExamId2WrongSeqsSetMap.get(item.getClassExamId()) != null) {
                resp.setErrorCount(classExamId2WrongSeqsSetMap.get(item.getClassExamId()).size());
                resp.setWrongSeqs(classExamId2WrongSeqsSetMap.get(item.getClassExamId()));
            }
            if (examResult != null) {
                // The score is sent as its string form and stays unset when the result has no
                // score.
                if(examResult.getExamScore() != null){
                    resp.setScore(examResult.getExamScore().toString());
                }
                resp.setExamCommitTime(examResult.getExamCommitTime());
                resp.setExamRightRate(examResult.getExamRightRate()); // 得分率
            }
            if(classExamId2StuRankMap.get(item.getClassExamId()) != null){
                resp.setRank(classExamId2StuRankMap.get(item.getClassExamId()));
            }

            resps.add(resp);
        });
        return resps;
    }
}
