/*
 * Thin service over ExamResultMapper: insertOrUpdate logs the entity as JSON and passes it
 * straight to the mapper, while statistic aggregates results per class exam.
 */
package cn.mirevo.teach.assistant.answer.service.impl;

import cn.mirevo.teach.assistant.answer.service.ExamResultService;
import cn.mirevo.teach.assistant.dao.dto.ClassExamStaticDto;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;

import com.google.common.collect.Lists;
import com.kuaike.common.utils.JacksonUtil;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExamResultServiceImpl implements ExamResultService {
    private static final Logger log = LoggerFactory.getLogger(ExamResultServiceImpl.class);

    @Autowired
    private ExamResultMapper examResultMapper;

    @Override
    public void insertOrUpdate(ExamResult examResult) {
        log.info("insert examResult={}", JacksonUtil.obj2Str(examResult));
        examResultMapper.insertOrUpdate(examResult);
    }

    @Override
    public List<ClassExamStaticDto> statistic(Collection<Long> classExamIds) {
        // CollectionUtils.isEmpty is also true for null, so the mapper is never called with a null
        // or empty id collection and an empty list comes back instead.
        if (CollectionUtils.isEmpty(classExamIds)) {
            return Lists.newArrayList();
        }
        return examResultMapper.statistic(classExamIds);
    }
}
