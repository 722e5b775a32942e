/*
 * Declares the question contract: create, edit and delete through QuestionDto and QuestionNumReq,
 * list and detail views returned as QuestionView, statistic refreshes fed by answer records or
 * question ids, file import and HTTP export, and several repair routines. The interface holds no
 * state, so any call order is set by implementations and callers.
 */
package cn.mirevo.teach.assistant.questions.service;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.req.QuestionExportReq;
import cn.mirevo.teach.assistant.questions.req.QuestionListMultiFileReq;
import cn.mirevo.teach.assistant.questions.req.QuestionNumReq;
import cn.mirevo.teach.assistant.questions.req.RefreshQuestionFinishAndWrongCountReq;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.resp.QuestionsImportResp;
import cn.mirevo.teach.assistant.questions.resp.SimilarityResp;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Question lifecycle, statistics, import/export and repair routines. Most calls carry a bizId;
 * importQuestions takes the current user's.
 */
public interface QuestionService {

    /**
     * 题目相似度校验
     *
     * @param questionDto
     * @return
     */
    SimilarityResp checkSimilarity(QuestionDto questionDto);

    String addQuestion(QuestionDto questionDto);

    /**
     * Scoped to one questionId within a bizId, whereas the next method takes only the bizId.
     */
    void fixImageUpload(Long bizId, Long questionId);

    void fixAllImageUpload(Long bizId);

    void fixDeleteImage(Long bizId);

    /**
     * Relations are supplied by the caller along with user, bizId and classExamId, and the result
     * is one list of KnowledgeStatic entries.
     */
    List<KnowledgeStatic> collectKnowledgeStatic(Long userId, Long bizId, Long classExamId, List<QuestionKnowledgeRel> questionKnowledgeRels);

    void editQuestion(QuestionDto questionDto);

    void deleteQuestion(QuestionNumReq req);

    /**
     * Reduces a list of difficulty type codes to one Integer code; averageRage below is the
     * BigDecimal counterpart for rates.
     */
    Integer averageDifficultyType(List<Integer> allTypes);

    /**
     * The result is rounded to the given scale; the divisor is allRates.size().
     */
    BigDecimal averageRage(List<BigDecimal> allRates, int scale);

    List<QuestionView> list(QuestionListMultiFileReq req);

    QuestionView detail(QuestionNumReq req);

    /**
     * Unlike list and detail, which take request objects, this builds views from a ready
     * QuestionEsQuery plus the bizId.
     */
    List<QuestionView> buildQuestionView(Long bizId, QuestionEsQuery questionEsQuery);

    void updateStatistic(Long bizId, Collection<AnswerEsModel> records);

    void updateMaterialStatisticFields(Long bizId, List<Long> questionIds);

    /**
     * Questions at or above minSimilarity are handled by this import; initDifficulty is the
     * DifficultyType value given to every imported question.
     */
    QuestionsImportResp importQuestions(List<MultipartFile> files, String sourceExamNum, Integer initDifficulty, Double minSimilarity);

    /**
     * 修复特殊的导入材料题
     */
    void fixMaterialQuestion();

    Map<Long, Long> queryId2ParentIdById(Collection<Long> idsSet);

    Map<String, String> queryNum2ParentNumByNums(Collection<String> numsSet);

    void fillAnswer(QuestionItem item, Map<String, Object> params);

    void fillExamPaper(QuestionItem item, Map<String, Object> examPaperMap);

    String encode(String str);

    void refreshQuestionFinishAndWrongCount(RefreshQuestionFinishAndWrongCountReq req);

    /**
     * 题目列表导出
     *
     * @param req
     * @param response
     */
    void export(QuestionExportReq req, HttpServletResponse response) throws Exception;

    /**
     * 修复知识点题目
     */
    void fixKnowledgeQuestion();

    /**
     * 修复题目未删除的问题
     */
    void fixNotDeleteQuestions();

    /**
     * Takes many question numbers under one bizId, while deleteQuestion takes a QuestionNumReq
     * request object.
     */
    void batchDelete(Long bizId, List<String> questionNums);
}
