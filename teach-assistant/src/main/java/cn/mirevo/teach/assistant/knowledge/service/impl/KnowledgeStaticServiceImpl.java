/*
 * Keeps per-knowledge-point answer statistics, one row per class exam, question and knowledge
 * point, each with finish and wrong counts. updateStaticCount folds new answers into such rows,
 * inserts them, then reconciles them against totals queried through AnswerEsService.
 * refreshKnowStatic runs the same reconciliation over stored rows for chosen businesses or exams.
 * updateByKnowledgeStaticList is the shared step: it overwrites counts with the queried totals and
 * writes the rows back, while insertion and deletion go through the mapper in batches.
 */
package cn.mirevo.teach.assistant.knowledge.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsParams;
import cn.mirevo.teach.assistant.answer.dto.KnowledgeStaticDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgeStaticMapper;
import cn.mirevo.teach.assistant.knowledge.dto.RefreshKnowledgeStaticReq;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeStaticService;
import cn.mirevo.teach.common.utils.IdGen;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeStaticServiceImpl implements KnowledgeStaticService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeStaticServiceImpl.class);
    @Autowired
    private KnowledgeStaticMapper knowledgeStaticMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private AnswerEsService answerEsService;


    @Override
    public void updateStaticCount(Long bizId, List<AnswerEsModel> list) {
        log.info("updateStaticCount with bizId={},size={}",bizId,CollectionUtils.size(list));
        // Repeated answers to the same question in the same class exam add up into one row rather
        // than giving duplicate rows.
        Map<String, KnowledgeStatic> map = Maps.newHashMap();

        for (AnswerEsModel answer : list) {
            // Each answer yields one row per id in getAcknowledgeIds, so an answer tagged with two
            // knowledge points counts toward both.
            for (Long knowledgeId : answer.getAcknowledgeIds()) {
                //key = knowledgeId + questionId + classExamId
                String key = String.format("%d$$%d$$%s", knowledgeId, answer.getQuestionId(), answer.getClassExamId());
                KnowledgeStatic knowledgeStatic = new KnowledgeStatic();
                knowledgeStatic.setKnowledgeId(knowledgeId);
                // bizId comes from the answer, not from the method argument.
                knowledgeStatic.setBizId(answer.getBizId());
                knowledgeStatic.setUpdateBy(-1L);
                knowledgeStatic.setFinishCount(1);
                // Only answerIsRight equal to 1 counts as right; null or any other value counts as
                // wrong.
                if (Objects.equals(answer.getAnswerIsRight(), 1)) {
                    knowledgeStatic.setWrongCount(0);
                } else {
                    knowledgeStatic.setWrongCount(1);
                }
                // A missing class exam is stored as 0, while the merge key holds it as the text
                // null; the reconcile step queries only class exam ids above 0.
                if (answer.getClassExamId() != null) {
                    knowledgeStatic.setClassExamId(answer.getClassExamId());
                } else {
                    knowledgeStatic.setClassExamId(0L);
                }
                knowledgeStatic.setNum(idGen.getNum());
                knowledgeStatic.setIsDeleted(0);
                knowledgeStatic.setCreateBy(-1L);
                knowledgeStatic.setUpdateTime(new Date());
                knowledgeStatic.setCreateTime(new Date());
                knowledgeStatic.setQuestionId(answer.getQuestionId());

                // A merge keeps the first row, with its num and timestamps, and adds the counts: a
                // right and then a wrong answer to the same question, point and exam give finish
                // 2, wrong 1.
                KnowledgeStatic item = map.get(key);
                if (Objects.isNull(item)) {
                    item = knowledgeStatic;
                } else {
                    item.setWrongCount(item.getWrongCount() + knowledgeStatic.getWrongCount());
                    item.setFinishCount(item.getFinishCount() + knowledgeStatic.getFinishCount());
                }
                map.put(key, item);
            }
        }
        List<KnowledgeStatic> knowledgeStaticList = new ArrayList<>(map.values());
        //批量更新
        Lists.partition(knowledgeStaticList,50).forEach(subList->{
            knowledgeStaticMapper.batchInsert(subList);
        });
        updateByKnowledgeStaticList(bizId, knowledgeStaticList);
    }



    @Override
    public void insertOrUpdate(Collection<KnowledgeStatic> list) {
        // A null or empty collection does nothing; otherwise rows go through batchInsert in chunks
        // of 50.
        if(CollectionUtils.isEmpty(list)) return;

        //按50条分批写入
        Lists.partition(Lists.newArrayList(list),50).forEach(subList->{
            knowledgeStaticMapper.batchInsert(subList);
        });
    }

    @Override
    public void delete(Collection<KnowledgeStatic> list) {
        log.info("编辑或更新知识点对应的题目: list:{}",list);

        if(CollectionUtils.isEmpty(list)) return;

        // Batches of 200. Within a batch the rows are grouped by bizId and knowledge id, so each
        // delete takes one knowledge id with the question ids listed for it, pair by pair.
        Lists.partition(Lists.newArrayList(list),200).forEach(subList->{
            // Rows that lack a bizId, knowledge id or question id are dropped and never reach the
            // mapper.
            Map<Long, Map<Long, Set<Long>>> questionIdsByBizAndKnow = subList.stream()
                    .filter(s -> s.getBizId() != null && s.getKnowledgeId() != null && s.getQuestionId() != null)
                    .collect(Collectors.groupingBy(KnowledgeStatic::getBizId, Collectors.groupingBy(KnowledgeStatic::getKnowledgeId,
                            Collectors.mapping(KnowledgeStatic::getQuestionId, Collectors.toSet()))));

            questionIdsByBizAndKnow.forEach((bizId, byKnow) -> byKnow.forEach((knowId, questionIds) ->
                    knowledgeStaticMapper.batchDelete(bizId, Collections.singleton(knowId), questionIds)));
        });
    }

    @Override
    public void deleteByQuestionId(Long bizId, Collection<Long> questionIds) {

        log.info("根据题目id删除: bizId:{},questionIds:{}",bizId,questionIds);

        // Does nothing when bizId is null or no ids are given, so the mapper never gets an empty
        // list.
        if(bizId==null || CollectionUtils.isEmpty(questionIds)) return;

       knowledgeStaticMapper.deleteByQuestionId(bizId,questionIds);
    }

    @Override
    public void refreshKnowStatic(RefreshKnowledgeStaticReq req) {
        log.info("refreshKnowStatic: req:{}",req);
        Set<Long> allBizIds = getAllBiz(req);

        if(CollectionUtils.isEmpty(allBizIds)) {
            return;
        }

        for (Long bizId : allBizIds) {
            // With class exam ids given, only their rows are reconciled for each chosen business;
            // without them, every row of each business is reconciled page by page.
            if(Objects.nonNull(req) && CollectionUtils.isNotEmpty(req.getClassExamIds())) {

                List<KnowledgeStatic> staticList = knowledgeStaticMapper.queryListByClassExamIds(bizId, req.getClassExamIds());
                updateByKnowledgeStaticList(bizId, staticList);
            }else {
                updateByBizId(bizId);
            }

        }
    }

    private void updateByBizId(Long bizId) {
        int totalCount = knowledgeStaticMapper.countListByBizId(bizId);
        if(totalCount==0) {
            log.info("updateByBizId: 更新knowledgeStatic,  count为0，bizId:{}",bizId);
            return;
        }
        int pageSize = 100;
        // Ceiling division: 250 rows give 2 full pages plus 1 for the remaining 50, read at
        // offsets 0, 100 and 200.
        int totalPage = totalCount / pageSize + (totalCount % pageSize == 0 ? 0 : 1);
        for (int i = 0; i < totalPage; i++) {
            List<KnowledgeStatic> staticList = knowledgeStaticMapper.queryListByBizId(bizId,pageSize, i * pageSize);

            if(CollectionUtils.isNotEmpty(staticList)) {
                updateByKnowledgeStaticList(bizId, staticList);
            }
        }
    }

    private void updateByKnowledgeStaticList(Long bizId, List<KnowledgeStatic> staticList) {
        if(CollectionUtils.isEmpty(staticList)) return;

        // Rows with a null or non-positive class exam id add nothing to the query; if none are
        // left, no row is updated.
        Set<Long> classExamIds = staticList.stream().map(KnowledgeStatic::getClassExamId).filter(a -> a != null && a > 0).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(classExamIds)) return;

        AnswerEsParams esParams = new AnswerEsParams();
        esParams.setBizId(bizId);
        esParams.setClassExamIds(classExamIds);
        List<KnowledgeStaticDto> staticDtoList = answerEsService.queryListByParam(esParams);
        if (CollectionUtils.isEmpty(staticDtoList)) {
            return;
        }
        // Indexes the queried totals by class exam, question and knowledge id; on duplicate keys
        // the later entry wins. A row (5, 10, 3) looks up "5_10_3".
        Map<String, KnowledgeStaticDto> queryStaticMap = staticDtoList.stream().collect(Collectors.toMap(it -> buildKey(it.getClassExamId(), it.getQuestionId(), it.getKnowledgeId()), a -> a, (k1, k2) -> k2));
        for (KnowledgeStatic knowledgeStatic : staticList) {
            Long classExamId = knowledgeStatic.getClassExamId();
            Long questionId = knowledgeStatic.getQuestionId();
            Long knowledgeId = knowledgeStatic.getKnowledgeId();
            String key = buildKey(classExamId,questionId,knowledgeId);
            KnowledgeStaticDto staticDto = queryStaticMap.get(key);
            // A row with no matching total keeps its counts but is still written back by
            // batchUpdate.
            if(staticDto != null) {
                knowledgeStatic.setFinishCount(staticDto.getFinishCount());
                knowledgeStatic.setWrongCount(staticDto.getWrongCount());
            }
        }
        log.info("updateByKnowledgeStaticList: size:{}",staticDtoList.size());
       if(CollectionUtils.isNotEmpty(staticList)) {
           knowledgeStaticMapper.batchUpdate(staticList);
       }
    }

    private String buildKey(Long classExamId,Long questionId,Long knowledgeId) {
        return classExamId+"_"+questionId+"_"+knowledgeId;
    }


    /**
     * A null request or isAllBiz equal to 1 selects every business from getAllNormalBizIds;
     * otherwise bizIds must be non-empty, or Preconditions throws IllegalArgumentException. The
     * set drops duplicate ids.
     */
    private Set<Long> getAllBiz(RefreshKnowledgeStaticReq req) {
        Set<Long> allBizIds = Sets.newHashSet();
        if(req != null && !NumberUtils.INTEGER_ONE.equals(req.getIsAllBiz())) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getBizIds()), "非所有商户时，bizIds必传");
            allBizIds.addAll(req.getBizIds());
        }else {
            List<Long> bizIds = businessCustomerMapper.getAllNormalBizIds();
            if(CollectionUtils.isNotEmpty(bizIds)) {
                allBizIds.addAll(bizIds);
            }else {
                log.info("getAllBiz: 无有效商户,req:{}",req);
            }
        }
        return allBizIds;
    }
}
