package cn.mirevo.teach.assistant.stuclient.service;

import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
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

import java.util.List;
import java.util.Map;

/**
 * 学生考试相关接口
 */
public interface StuExamService {
    /**
     * 考试列表查询
     * @param req 考试列表查询参数
     * @return List
     */
    List<StuExamListRsp> queryStuExamList(StuExamListReq req);

    /**
     * 考试详情
     * @param req StuExamDetailReq
     * @return StuExamDetailRsp
     */
    StuExamDetailRsp queryStuExamDetail(StuExamDetailReq req);

    /**
     * 根据范围查询考试相关题目
     * @param req 分页查询
     * @return List
     */
    List<QuestionDetailRsp> queryExamQuestionDetail(QuestionDetailReq req);

    /**
     * 根据题目编号查询题目详情 + 查询该试卷的收藏和错题
     * @param bizId i
     * @param paperId p
     * @param userId u
     * @param questionIds b
     * @return a
     */
    List<QuestionDetailRsp> queryQuestionDetailByQuestionId(Long bizId, Long paperId, Long userId,
                                                            List<Long> questionIds, Map<Long, Integer> questionSeqMap);

    /**
     * 学生考试解析
     * @param req ExamAnalysisReq
     */
    void examAnalysis(ExamAnalysisReq req);

    /**
     * 根据考试记录查询 涉及的知识点列表 简化版 显示知识点名称即可
     * @param req StuExamDetailReq
     * @return a
     */
    List<ExamKnowledgeListResp> examKnowledgeStaticListByExamResultNum(StuExamDetailReq req);

    /**
     * 查询嵌套关系的树
     * @return list
     */
    List<ExamUsageListRsp> examUsageTreeList();

    /**
     * 将根据考试编号插入对应的目录下
     * @param req StuExamUsageTreeReq
     * @return List
     */
    List<ExamUsageListRsp> examUsageTree(StuExamUsageTreeReq req);

    /**
     * 根据问题视图构建试卷详情
     * @param questionView v
     * @return QuestionViewDetail
     */
    QuestionViewDetail buildQuestionViewDetail(QuestionView questionView);


}
