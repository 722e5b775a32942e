/*
 * Lookups over the exam-to-question relation: question numbers or ids for a set of exams, given
 * either by exam id or by exam number, plus per-question counts keyed by question id.
 */
package cn.mirevo.teach.assistant.exampaper.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ExamQuestionsRelService {

    List<String> queryQuestionNumByExamIds(Collection<Long> examIds);

    Set<Long> queryQuestionIdByExamIds(Collection<Long> examIds);

    List<String> queryQuestionNumByExamNums(Collection<String> examNums);

    Set<Long> queryQuestionIdByExamNums(Collection<String> examNums);

    Map<Long, Integer> queryCountGroupByQuestionIds(Collection<Long> questionsIds);
}
