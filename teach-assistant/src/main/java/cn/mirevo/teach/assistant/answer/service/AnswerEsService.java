/*
 * Declares the operations on stored answer records, each scoped by a bizId or by a request object:
 * batch writes plus aggregate and detail queries by question, exam, knowledge point, class and
 * user. AnswerServiceImpl uses three of them together: queryModelByParam finds a student's
 * existing records for an exam, batchUpdate writes back the ones it regraded, and batchInsert
 * stores newly graded answers.
 */
package cn.mirevo.teach.assistant.answer.service;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsParams;
import cn.mirevo.teach.assistant.answer.dto.ExamStaticDto;
import cn.mirevo.teach.assistant.answer.dto.KnowledgeStaticDto;
import cn.mirevo.teach.assistant.answer.dto.QuestionStaticDto;
import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.classmanager.dto.UserRankDto;
import cn.mirevo.teach.assistant.classmanager.req.UserRankReq;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.questions.resp.QuestionFinishWrongCountResp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AnswerEsService {

    /**
     * 批量插入答题记录
     *
     * @param bizId
     * @param answerList
     */
    void batchInsert(Long bizId, Collection<AnswerEsModel> answerList);

    /**
     * 根据参数过滤查询试题的平均分/作答人数
     * @param params
     * @return
     */
    List<QuestionStaticDto> queryByQuestions(AnswerEsParams params);

    /**
     * Takes a collection of exam ids under one bizId and returns statistics per exam as
     * ExamStaticDto.
     */
    List<ExamStaticDto> queryByExamId(Long bizId,Collection<Long> examIds);

    /**
     * 根据参数过滤查询所有知识点列表
     * @param req
     * @return
     */
    List<UserKnowledgeStatic> queryByParam(UserKnowledgeReq req);

    /**
     * 查询列表详情
     * @param req
     * @return
     */
    List<AnswerEsModel> queryModelByParam(UserKnowledgeReq req);

    /**
     * Takes models that were read through queryModelByParam and changed in memory;
     * AnswerServiceImpl passes them with a new answer, updateTime, answerIsRight and score set.
     */
    void batchUpdate(Long bizId, Collection<AnswerEsModel> updateEsModelList);

    List<UserRankDto> queryUserRankByParam(UserRankReq req);

    /**
     * 根据参数过滤查询单题各选项排列均作答人数
     *
     * @param params
     * @return
     */
    List<QuestionStaticDto> queryOptionByParams(AnswerEsParams params);

    /**
     * Returns a count per question id for the given questions, used to tell which of them already
     * have answer records.
     */
    Map<Long,Integer> existAnswer(Long bizId,Collection<Long> questionIds);

    List<KnowledgeStaticDto> queryKnowledgeStaticByParams(AnswerEsParams params);

    List<QuestionFinishWrongCountResp> queryQuestionFinishAndWrongCount(Long bizId, List<Long> questionIds);

    List<KnowledgeStaticDto> queryListByParam(AnswerEsParams params);

    List<UserQuestionDto> queryQuestionsByParam(AnswerEsParams params);

    /**
     * Takes the user ids as a collection but a single examId and classId, so one call covers many
     * students of one class exam.
     */
    List<AnswerEsModel> queryAnswerFinishedByUserIdsAndExamIdAndClassId(Long bizId, Collection<Long> userIds,Long examId,Long classId);

    /**
     * The reverse of the previous query: one user across several exams.
     */
    List<AnswerEsModel> queryAnswerFinishedByUserIdAndExamIds(Long bizId, Long userId, List<Long> examIds);

    /**
     * 查询学员班级已完成的题目信息
     * @param classIds
     * @param bizId
     * @return
     */
    List<UserQuestionDto> queryStudentClassFinishQuestion(Set<Long> classIds, Long bizId);
}
