/*
 * Declares the per-user counterpart of the knowledge statistics: an update from one user's answers
 * in a class exam, and a request-driven refresh.
 */
package cn.mirevo.teach.assistant.knowledge.service;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.knowledge.dto.RefreshKnowledgeStaticReq;

import java.util.List;

public interface UserKnowledgeStaticService {
    /**
     * 根据做题记录更新知识点统计数据
     */
    void updateStatic(Long bizId, Long classId, Long examId, Long userId, Long classExamId, List<AnswerEsModel> list);


    void refreshUserKnowStatic(RefreshKnowledgeStaticReq req);

}
