package cn.mirevo.teach.assistant.classmanager.service;

import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.classmanager.dto.UserRankDto;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassKnowledgeReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassUserAnswerReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassUserScoreReq;
import cn.mirevo.teach.assistant.classmanager.resp.ClassAnswerResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassKnowledgeResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassQuestionResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassUserAnswerResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassUserScoreResp;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 班级考试静态统计
 *
 */
public interface ClassExamStaticService {
    /**
     * 班级考试答卷总览
     */
    ClassAnswerResp totalStatic(ClassExamReq req);

    /**
     * 用户考试信息列表
     */
    List<ClassUserScoreResp> userScoreList(ClassUserScoreReq req);

    /**
     * 用户考试信息列表-导出
     */
    void userScoreExport(ClassUserScoreReq req, HttpServletRequest request, HttpServletResponse response);

    /**
     * 班级考试-试题统计
     */
    List<ClassQuestionResp> questionList(ClassExamReq req);

    /**
     * 班级考试-试题统计-导出
     */
    void questionListExport(ClassExamReq req, HttpServletRequest request, HttpServletResponse response);

    /**
     * 知识点统计
     */
    List<ClassKnowledgeResp> knowledgeList(ClassKnowledgeReq req);

    /**
     * 用户考试答题列表
     */
    List<ClassUserAnswerResp> userAnswerList(ClassUserAnswerReq req);

    /**
     * 用户考试答题列表-导出
     */
    void userAnswerExport(ClassUserAnswerReq req, HttpServletRequest request, HttpServletResponse response);

    /**
     * 知识点统计-导出
     */
    void knowledgeListExport(ClassKnowledgeReq req, HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取班级排名
     */
    Map<Long, UserRankDto> getUserRankInClass(List<UserQuestionDto> userQuestions);
}
