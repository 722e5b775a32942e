/*
 * Declares the knowledge-point operations: descendant lookups scoped by business id, add, modify,
 * delete and list driven by request objects, import from an input stream, selector and statistic
 * queries, done and wrong counts per class exam, lookups by number, full names or ids, and a
 * refresh of the cached statistics. The interface holds no state and sets no call order of its
 * own.
 */
package cn.mirevo.teach.assistant.knowledge.service;

import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeCountDto;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeItemDto;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeAddReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeDelReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeListReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeModReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeSelectorReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeSelectorStatisticReq;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeImportResp;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeListResp;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeSelectorRespItem;

import com.kuaike.common.dto.resp.Node;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface KnowledgeService {
    /**
     * Two overloads return descendant ids, one for a collection of node ids and one for a single
     * id; here the business id comes first, unlike the node-first order used by BaseNodeService.
     */
    Set<Long> getPosterityIds(Long bizId, Collection<Long> nodeIds);

    Set<Long> getPosterityIds(Long bizId,Long nodeId);

    void add(KnowledgeAddReq req);

    void mod(KnowledgeModReq req);

    void del(KnowledgeDelReq req);

    List<KnowledgeListResp> list(KnowledgeListReq req);

    List<KnowledgeItemDto> listTreeWithId(KnowledgeListReq req);

    KnowledgeImportResp importExcel(InputStream fileInput);

    List<KnowledgeSelectorRespItem> selector(KnowledgeSelectorReq req);

    /**
     * Returns the same item type as selector but takes its own statistic request.
     */
    List<KnowledgeSelectorRespItem> selectorStatistic(KnowledgeSelectorStatisticReq req);

    List<String> queryAllQuestionNumInKnowledge(KnowledgeSourceExamReq req);

    /**根据知识点id 获取做题数 错题数
     * @param bizId
     * @param classExamId
     * @param knowledgeIds
     * @return
     */
    List<KnowledgeCountDto> queryByKnowledgeIds(Long bizId,Long classExamId,Set<Long> knowledgeIds);

    /**
     * 根据三级知识点编号 查询知识点id
     * @param knowledgeNum
     * @return
     */
    Long queryKnowledgeIdByNum(String knowledgeNum);

    /**
     * 根据一级二级三级知识点查询三级知识点信息
     * @param fullNames
     * @return
     */
    Node queryNodeByFullNames(Long bizId,String[] fullNames);

    /**
     * 根据ids集合 查询知识点
     * @param ids
     * @return
     */
    List<KnowledgePoint> queryByIds(Set<Long> ids);

    /**
     * 刷新开课节点下的知识点静态数据
     */
    void refreshKnowledgeStaticCache();


}
