/*
 * Answers exam-to-question lookups through ExamQuestionsRelMapper, splitting exam id lists into
 * fixed-size batches per query. The by-number methods first resolve exam numbers to ids with
 * ExamMapper and then reuse the by-id methods. Every method returns a new empty mutable collection
 * for null or empty input without querying.
 */
package cn.mirevo.teach.assistant.exampaper.service.impl;

import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.exampaper.service.ExamQuestionsRelService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExamQuestionsRelServiceImpl implements ExamQuestionsRelService {
    private static final Logger log = LoggerFactory.getLogger(ExamQuestionsRelServiceImpl.class);

    @Autowired
    private ExamQuestionsRelMapper examQuestionsRelMapper;

    @Autowired
    private ExamMapper examMapper;

    @Override
    public List<String> queryQuestionNumByExamIds(Collection<Long> examIds) {
        log.info("queryQuestionNumByExamIds with examIds={}", examIds);
        if (CollectionUtils.isEmpty(examIds)) {
            return Lists.newArrayList();
        }
        List<String> resultList = Lists.newArrayList();
        // 分组请求
        for (List<Long> subExamIds : Lists.partition(Lists.newArrayList(examIds), 20)) {
            List<String> list = examQuestionsRelMapper.queryQuestionNumByExamIds(subExamIds);
            if (CollectionUtils.isNotEmpty(list)) {
                resultList.addAll(list);
            }
        }

        return resultList;
    }

    @Override
    public List<String> queryQuestionNumByExamNums(Collection<String> examNums) {

        log.info("queryQuestionNumByExamNums with examNums={}", examNums);
        if (CollectionUtils.isEmpty(examNums)) {
            return Lists.newArrayList();
        }

        // Numbers with no matching exam drop out; if none match, the empty id list makes
        // queryQuestionNumByExamIds return an empty list.
        List<Long> examIds = examMapper.selectList(new LambdaQueryWrapper<Exam>()
                        .in(Exam::getNum, examNums))
                .stream().map(Exam::getId).collect(Collectors.toList());

        return queryQuestionNumByExamIds(examIds);
    }

    @Override
    public Set<Long> queryQuestionIdByExamIds(Collection<Long> examIds) {
        log.info("queryQuestionIdByExamIds with examIds={}", examIds);
        if (CollectionUtils.isEmpty(examIds)) {
            return Sets.newHashSet();
        }
        Set<Long> resultList = Sets.newHashSet();
        // 分组请求
        for (List<Long> subExamIds : Lists.partition(Lists.newArrayList(examIds), 50)) {
            List<Long> list = examQuestionsRelMapper.queryQuestionIdByExamIds(subExamIds);
            if (CollectionUtils.isNotEmpty(list)) {
                resultList.addAll(list);
            }
        }

        return resultList;
    }

    @Override
    public Set<Long> queryQuestionIdByExamNums(Collection<String> examNums) {
        log.info("queryQuestionIdByExamNums with examNums={}", examNums);
        if (CollectionUtils.isEmpty(examNums)) {
            return Sets.newHashSet();
        }

        // Same resolution as queryQuestionNumByExamNums, ending in an empty set when no number
        // matches.
        List<Long> examIds = examMapper.selectList(new LambdaQueryWrapper<Exam>()
                .in(Exam::getNum, examNums))
                .stream().map(Exam::getId).collect(Collectors.toList());

        return queryQuestionIdByExamIds(examIds);
    }

    @Override
    public Map<Long, Integer> queryCountGroupByQuestionIds(Collection<Long> questionsIds) {
        log.info("queryCountGroupByQuestionIds with questionsIds={}", questionsIds);
        if (CollectionUtils.isEmpty(questionsIds)) {
            return Maps.newHashMap();
        }
        // Unlike the other lookups, the whole id collection goes to the mapper in a single query,
        // without batching.
        return examQuestionsRelMapper.queryCountGroupByQuestionIds(questionsIds);
    }
}
