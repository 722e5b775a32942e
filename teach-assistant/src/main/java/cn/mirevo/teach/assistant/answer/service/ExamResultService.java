package cn.mirevo.teach.assistant.answer.service;

import cn.mirevo.teach.assistant.dao.dto.ClassExamStaticDto;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;

import java.util.Collection;
import java.util.List;

/**
 * 考试结果service
 *
 */
public interface ExamResultService {
    /**
     * 插入或更新
     * @param entity
     */
    void insertOrUpdate(ExamResult entity);

    /**
     * 按班级考试统计
     * @param classExamIds
     * @return
     */
    List<ClassExamStaticDto> statistic(Collection<Long> classExamIds);
}
