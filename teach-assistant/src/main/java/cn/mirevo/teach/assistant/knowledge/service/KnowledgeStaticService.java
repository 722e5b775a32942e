/*
 * Declares upkeep of knowledge statistics rows: counting from answer records, batched insert,
 * deletion by knowledge and question id pairs or by question ids alone, and a refresh driven by a
 * request.
 */
package cn.mirevo.teach.assistant.knowledge.service;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.knowledge.dto.RefreshKnowledgeStaticReq;

import java.util.Collection;
import java.util.List;

public interface KnowledgeStaticService {
    /**
     * 根据做题记录更新知识点统计数据
     */
    void updateStaticCount(Long bizId, List<AnswerEsModel> list);

    /**
     * 插入或者更新数据
     *
     * */
    void insertOrUpdate(Collection<KnowledgeStatic> list);

    /**
     * 根据知识点 id集合 和题目id集合 批量删除
     * @param list
     */
    void delete(Collection<KnowledgeStatic> list);

    /**
     * 题目id 批量删除
     * @param bizId
     * @param questionIds
     */
    void deleteByQuestionId(Long bizId,Collection<Long> questionIds);



    /**
     * Takes the same request type as the per-user refresh.
     */
    void refreshKnowStatic(RefreshKnowledgeStaticReq req);

}
