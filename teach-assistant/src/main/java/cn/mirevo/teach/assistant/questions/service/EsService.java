package cn.mirevo.teach.assistant.questions.service;

import cn.mirevo.teach.assistant.dao.dto.QuestionDifficultyDto;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamScrollReq;
import cn.mirevo.teach.assistant.questions.dto.GroupByKnowledgeAndSourceExamDto;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeAndSourceExamStatisticReq;
import cn.mirevo.teach.assistant.questions.dto.MoreLikeThisResult;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.dto.QuestionIdEsResult;
import cn.mirevo.teach.assistant.questions.dto.QuestionItemDto;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.resp.QuestionEsQueryResult;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Search-index access for question documents. Every call except the two statistics queries and
 * clearScroll is scoped by bizId, so documents of one business line are never read or written
 * under another.
 */
public interface EsService {

    /**
     * 获取题目全文
     *
     * @param content
     * @param questionItems
     * @return
     */
    String getFullText(String content, List<QuestionItemDto> questionItems);

    /**
     * 题目相似度查询
     *
     * @param bizId    业务id
     * @param question 包含答案
     * @param limit    接口总数
     * @return 相似度结果
     */
    List<MoreLikeThisResult> moreLikeThisQuery(Long bizId, QuestionDto question, int limit);

    /**
     * 题目相似度查询
     *
     * @param bizId    业务id
     * @param question 包含答案
     * @param limit    接口总数
     * @return 相似度结果
     */
    List<MoreLikeThisResult> moreLikeThisQuery2(Long bizId, QuestionDto question, int limit);

    /**
     * 通过id查询文档
     *
     * @param bizId 业务线id
     * @param id    文档id
     * @return 返回es文档
     */
    QuestionEsModel queryByDocId(Long bizId, String id);

    /**
     * 批量新增题目文档，如果数据库已有则会进行更新
     *
     * @param bizId 业务线id
     * @param docs  批量文档
     */
    void questionBatchInsert(Long bizId, List<QuestionEsModel> docs);

    /**
     * 删除题目表里的文档
     *
     * @param bizId
     * @param questionIds
     */
    void questionDelete(Long bizId, Collection<Long> questionIds);

    /**
     * 更新题目表中文档结构
     *
     * @param bizId
     * @param docs
     */
    void questionBatchUpdate(Long bizId, List<QuestionEsModel> docs);

    /**
     * 条件查询题目
     *
     * @param bizId
     * @param req
     * @return
     */
    QuestionEsQueryResult questionListQuery(Long bizId, QuestionEsQuery req);

    /**
     * 通过题目ID 批量查询题目
     *
     * @param bizId
     * @param ids
     * @return
     */
    List<QuestionEsModel> queryByIds(Long bizId, Collection<Long> ids);

    /**
     * Answers only whether at least one question document references any of the given knowledge
     * ids.
     */
    boolean isExistByKnowledgeIds(Long bizId, Set<Long> knowledgeIds);

    /**
     * Takes ids only, so what gets written for these questions is decided here, not by the caller;
     * updateByWrongIds mirrors it.
     */
    void updateByRightIds(Long bizId, Collection<Long> rightIds);

    void updateByWrongIds(Long bizId, Collection<Long> wrongIds);

    /**
     * minFinishCount is boxed and may arrive as null.
     */
    List<QuestionDifficultyDto> queryDifficult(Long bizId, Collection<Long> questionIds, Integer minFinishCount);

    /**
     * 统计
     *
     * @param req
     * @return
     */
    GroupByKnowledgeAndSourceExamDto groupByKnowledgeAndSourceExam(KnowledgeAndSourceExamStatisticReq req);

    /**
     * 查询知识点的题目数量
     *
     * @param req
     * @return
     */
    QuestionIdEsResult queryQuestionNumInKnowledge(KnowledgeSourceExamScrollReq req);

    /**
     * Pass the scroll id opened by a scrolling query; the context stays open on the server until
     * cleared or expired.
     */
    void clearScroll(String scrollId);

    /**
     * parentIds is a Set, so each parent is looked up once.
     */
    List<QuestionEsModel> queryByParentIds(Long bizId, Set<Long> parentIds);

    /**
     * Values are taken from the given Questions entities, not from the current index documents.
     */
    void batchUpdateFinishAndWrongCount(Long bizId, List<Questions> newQuestions);

    void updateVideoUrlByIds(Long bizId, List<Questions> updateQuestions);
}
