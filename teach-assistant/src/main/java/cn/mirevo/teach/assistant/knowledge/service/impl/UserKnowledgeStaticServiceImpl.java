/*
 * Builds per-user knowledge statistics rows by having the answer search service aggregate them,
 * then handing them to the mapper's batch insert. updateStatic covers one user's exam answers and
 * narrows the query to the knowledge ids those answers carry. refreshUserKnowStatic resolves the
 * target businesses first. For each business it then either refreshes the requested class exam ids
 * or pages through all of them and adds id 0. Both entry points end in updateFromEs, which stamps
 * audit fields and a generated num on every row before writing.
 */
package cn.mirevo.teach.assistant.knowledge.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserKnowledgeStaticMapper;
import cn.mirevo.teach.assistant.knowledge.dto.RefreshKnowledgeStaticReq;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.knowledge.service.UserKnowledgeStaticService;
import cn.mirevo.teach.common.utils.IdGen;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserKnowledgeStaticServiceImpl implements UserKnowledgeStaticService {
    private static final Logger log = LoggerFactory.getLogger(UserKnowledgeStaticServiceImpl.class);
    @Autowired
    private UserKnowledgeStaticMapper userKnowledgeStaticMapper;
    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private ClassExamMapper classExamMapper;

    @Override
    public void updateStatic(Long bizId, Long classId, Long examId, Long userId, Long classExamId, List<AnswerEsModel> answerList) {
        log.info("updateStatic with bizId={}, userId={}, classId={}, examId={}, classExamId={},answerListSize={}",
                bizId, userId, classId, examId, classExamId, CollectionUtils.size(answerList));
        Set<Long> knowledgeIds = Sets.newHashSet();
        for (AnswerEsModel answer : answerList) {
            if (CollectionUtils.isNotEmpty(answer.getAcknowledgeIds())) {
                knowledgeIds.addAll(answer.getAcknowledgeIds());
            }
        }
        UserKnowledgeReq req = new UserKnowledgeReq();
        req.setBizId(bizId);
        req.setUserIds(Lists.newArrayList(userId));
        req.setKnowledgeIds(knowledgeIds);
        req.setClassIds(Lists.newArrayList(classId));
        req.setExamIds(Lists.newArrayList(examId));
        req.setClassExamIds(Lists.newArrayList(classExamId));
        this.updateFromEs(req);
    }

    /**
     * Each returned row gets a fixed -1 creator and updater, the current time, and its own idGen
     * number.
     */
    private void updateFromEs(UserKnowledgeReq req) {
        List<UserKnowledgeStatic> userKnowledgeStaticList = answerEsService.queryByParam(req);
        for (UserKnowledgeStatic userKnowledgeStatic : userKnowledgeStaticList) {
            userKnowledgeStatic.setCreateBy(-1L);
            userKnowledgeStatic.setCreateTime(new Date());
            userKnowledgeStatic.setUpdateBy(-1L);
            userKnowledgeStatic.setUpdateTime(new Date());
            userKnowledgeStatic.setNum(idGen.getNum());
        }
        // An empty query result skips the mapper entirely.
        if (CollectionUtils.isNotEmpty(userKnowledgeStaticList)) {
            log.info("updateFromEs: size:{}", userKnowledgeStaticList.size());
            // Lists.partition yields consecutive slices of at most 100, so 250 rows become three
            // batchInsert calls of 100, 100 and 50.
            for (List<UserKnowledgeStatic> userKnowledgeStatics : Lists.partition(userKnowledgeStaticList, 100)) {
                userKnowledgeStaticMapper.batchInsert(userKnowledgeStatics);
            }
        }
    }

    @Override
    public void refreshUserKnowStatic(RefreshKnowledgeStaticReq req) {
        log.info("refreshUserKnowStatic: req:{}", req);
        Set<Long> allBizIds = this.getAllBiz(req);
        if (CollectionUtils.isEmpty(allBizIds)) {
            return;
        }
        for (Long bizId : allBizIds) {
            // 请求指定了classExamIds时只刷新这些
            if (req != null && CollectionUtils.isNotEmpty(req.getClassExamIds())) {
                this.updateByClassExamIds(bizId, req.getClassExamIds());
            } else {
                this.updateUserKnowStaticByBizId(bizId);
                // classExamId为0的数据也一并刷新
                this.updateByClassExamIds(bizId, Lists.newArrayList(0L));
            }
        }
    }

    /**
     * Walks the business's class exam ids page by page and refreshes each page, so one query never
     * spans more than 200 class exams.
     */
    private void updateUserKnowStaticByBizId(Long bizId) {
        int totalCount = classExamMapper.countListByBizId(bizId);
        if (totalCount == 0) {
            log.info("updateUserKnowStatic: count为0，bizId:{}", bizId);
            return;
        }
        int pageSize = 200;
        // Ceiling division: 450 ids give 450/200 = 2 plus 1 for the remainder 50, i.e. 3 pages at
        // offsets 0, 200 and 400.
        int totalPage = totalCount / pageSize + (totalCount % pageSize == 0 ? 0 : 1);
        for (int i = 0; i < totalPage; i++) {
            // Arguments are the page size, then the offset pageSize * i.
            List<Long> classExamIds = classExamMapper.queryIdsByBizId(bizId, pageSize, pageSize * i);
            if (CollectionUtils.isNotEmpty(classExamIds)) {
                this.updateByClassExamIds(bizId, classExamIds);
            }
        }
    }

    private void updateByClassExamIds(Long bizId, List<Long> classExamIds) {
        // Returning early keeps a request with no class exam filter from being sent to the search
        // service.
        if (CollectionUtils.isEmpty(classExamIds)) {
            return;
        }
        UserKnowledgeReq req = new UserKnowledgeReq();
        req.setBizId(bizId);
        req.setClassExamIds(classExamIds);
        this.updateFromEs(req);
    }

    /**
     * Uses every normal business when req is null or isAllBiz equals 1. Otherwise bizIds must be
     * non-empty, or Preconditions throws IllegalArgumentException. Collecting into a set drops
     * duplicate ids.
     */
    private Set<Long> getAllBiz(RefreshKnowledgeStaticReq req) {
        Set<Long> allBizIds = Sets.newHashSet();
        if (req == null || NumberUtils.INTEGER_ONE.equals(req.getIsAllBiz())) {
            List<Long> bizIds = businessCustomerMapper.getAllNormalBizIds();
            if (CollectionUtils.isNotEmpty(bizIds)) {
                allBizIds.addAll(bizIds);
            } else {
                log.info("getAllBiz: 无有效商户,req:{}", req);
                return allBizIds;
            }
        } else {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getBizIds()), "非所有商户时，bizIds必传");
            allBizIds.addAll(req.getBizIds());
        }
        return allBizIds;
    }
}
