/*
 * Manages exam usages per business id, handled as trees per buildExamUsageTrees: ids or numbers
 * can be expanded to their posterity ids, an entry's parent names listed, and entries added,
 * modified, deleted or enabled. buildExamUsageTrees turns a usage set plus a
 * usage-id-to-exam-count map into list responses; query has overloads with and without bizId.
 */
package cn.mirevo.teach.assistant.exampaper.service;

import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageAddReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageDelReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageEnableReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageModReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ExamUsageService {

    Set<Long> getPosterityIds(Long bizId, Collection<Long> usageIds);

    Set<Long> getPosterityIds(Long bizId, Long usageId);

    List<Long> queryIdByNums(Collection<String> nums);

    Set<Long> getPosterityIdsByNums(Long bizId, Collection<String> nums);

    List<String> getParentNamesByBizIdAndNum(Long bizId, Long usageId);

    List<ExamUsageListRsp> query();

    List<ExamUsageListRsp> query(Long bizId);

    void add(ExamUsageAddReq req);

    void mod(ExamUsageModReq req);

    void del(ExamUsageDelReq req);

    void enable(ExamUsageEnableReq req);

    List<ExamUsage> getAllByBizId(Long bizId);

    List<ExamUsageListRsp> buildExamUsageTrees(Set<ExamUsage> usages, Map<Long, Integer> usageId2ExamCountMap);
}
