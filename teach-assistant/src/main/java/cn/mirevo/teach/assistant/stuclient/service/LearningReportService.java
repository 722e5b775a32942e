package cn.mirevo.teach.assistant.stuclient.service;

import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.stuclient.dto.KnowledgeAccuracy;
import cn.mirevo.teach.assistant.stuclient.req.LearningReportReq;
import cn.mirevo.teach.assistant.stuclient.rsp.LearningReportRsp;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;

/**
 * Accuracy statistics for the learning report, backed by Elasticsearch. The range methods go in
 * order: mutiSearchRange builds a multi-search, getRangeSearchResponse reduces it to one
 * SearchResponse, and queryRangeByUserId or querySecondReportRangeByUserId turn that into response
 * objects. initChildAccuracy and initKnowledgeAccuracyList build placeholder accuracy entries, so
 * that knowledge points with no statistics still appear in the report.
 */
public interface LearningReportService {
    /**
     * 查询所有的正确率
     * @return List KnowledgeAccuracy
     */
    List<KnowledgeAccuracy> query();

    /**
     * 构建虚拟正确率统计数据对象
     * @param bizId bizId
     * @param knowledgePoint 大目录信息
     * @return KnowledgeAccuracy
     */
    KnowledgeAccuracy initChildAccuracy(Long bizId, KnowledgePoint knowledgePoint);

    /**
     * 正确率解析详情 挑选出错误率高的接口
     * @return LearningReportRsp
     */
    LearningReportRsp querySecondReport();

    /**
     * 根据时间查询正确率
     * @param req 查询正确率段
     * @return List KnowledgeAccuracy
     */
    List<KnowledgeAccuracy> queryRange(LearningReportReq req);

    /**
     * 根据时间排序 查询出 从高到低的正确率及解析内容
     * @param req Req
     * @return LearningReportRsp
     */
    LearningReportRsp querySecondReportRange(LearningReportReq req);

    /**
     * 用户正确率查询
     * @param userIds ids
     * @param bizId 企业id
     * @return List
     */
    List<UserKnowledgeStatic> fetchUserKnowledgeStatistics(List<Long> userIds, Long bizId);

    /**
     * 知识点列表查询
     * @param bizId 企业id
     * @return list
     */
    List<KnowledgePoint> getknowledgePointList(Long bizId);

    /**
     * 正确率段的搜索
     * @param req Req
     * @param bizId 企业id
     * @param userIds userId
     * @return MultiSearchResponse
     */
    MultiSearchResponse mutiSearchRange(LearningReportReq req, Long bizId, List<Long> userIds);

    /**
     * 根据查询结果设置接口真实的正确率数据
     * @param searchResponse MultiSearchResponse
     * @param studentId studentId
     * @return SearchResponse
     */
    SearchResponse getRangeSearchResponse(MultiSearchResponse searchResponse, Long studentId);

    /**
     * 初始化KnowledgeAccuracy 数据
     * @param knowledgePointList 知识点列表
     * @param bizId 企业id
     * @return List KnowledgeAccuracy
     */
    List<KnowledgeAccuracy> initKnowledgeAccuracyList(List<KnowledgePoint> knowledgePointList, Long bizId);

    /**
     * 根据用户id查询
     * @param req req
     * @param bizId 企业id
     * @param userId userId
     * @param entityMap m
     * @param knowledgePointList cll
     * @param searchResponse res
     * @param reportAll bool
     * @return List KnowledgeAccuracy
     */
    List<KnowledgeAccuracy> queryRangeByUserId(LearningReportReq req, Long bizId, Long userId,
                                               Map<Long, List<UserKnowledgeStatic>> entityMap,
                                               List<KnowledgePoint> knowledgePointList,
                                               SearchResponse searchResponse, Boolean reportAll);

    /**
     * range搜索
     * @param req Req
     * @param bizId 企业id
     * @return SearchResponse
     */
    SearchResponse executeSearchRank(LearningReportReq req, Long bizId);

    /**
     * 根据用户id查询 根据排行榜搜索结果构建返回
     * @param searchResponse SearchResponse
     * @param userId userId
     * @return LearningReportRsp
     */
    LearningReportRsp querySecondReportRangeByUserId(SearchResponse searchResponse, Long userId);
}
