package cn.mirevo.teach.assistant.questions.service;

import cn.mirevo.teach.assistant.knowledge.dto.GroupByKnowledgeAndSourceExamReq;
import cn.mirevo.teach.assistant.questions.dto.GroupByKnowledgeAndSourceExamDto;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeQuestionEsModel;

import java.util.Collection;
import java.util.List;

/**
 * Question-to-knowledge relation documents. Lookups go by numeric question id, but batchDelete
 * takes string document ids, so read them from queryByQuestionIds first.
 */
public interface KnowledgeQuestionEsService {

    /**
     * 批量插入题目知识点中间表
     *
     * @param bizId                   学员对应的场景id
     * @param knowledgeQuestionEsModels 题目知识点中间表
     */
    void batchInsert(Long bizId, Collection<KnowledgeQuestionEsModel> knowledgeQuestionEsModels);

    /**
     * 根据题目ids查询题目知识点关系
     *
     * @param bizId 学员对应的场景id
     * @param questionIds  题目ids
     */
    List<KnowledgeQuestionEsModel> queryByQuestionIds(Long bizId, Collection<Long> questionIds);

    /**
     * 批量根据ids 删除题目知识点关系
     *
     * @param bizId 学员对应的场景id
     * @param ids       ids
     */
    void batchDelete(Long bizId, Collection<String> ids);

    /**
     * 题目类型知识点关系按题型分组并知识点做多级统计
     *
     * @param req 分组接口查询结果
     */
    List<GroupByKnowledgeAndSourceExamDto> groupByKnowledgeAndSourceExam(GroupByKnowledgeAndSourceExamReq req);
}
