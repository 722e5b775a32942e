/*
 * Stores, edits, searches, imports and exports exam questions, keeping MySQL rows, a question
 * search index, a knowledge-to-question index and an image search service consistent with each
 * other. A standalone single-choice question is one row whose parentId is its own id. A material
 * question is a MATERIAL parent row, which is also its own parent, plus MATERIAL_SINGLE child rows
 * that point to it and are ordered by materialSeq. Writes go to the mappers first, and the
 * question index and knowledge-question index are updated after the surrounding transaction
 * commits. Reads come from the search index and are joined with database rows for accuracy,
 * knowledge names, creators and exam usage. Answer counts flow from answers to child rows and then
 * up to their material parents.
 */
package cn.mirevo.teach.assistant.questions.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ImportQuestionTaskDetail;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.assistant.difficulty.dto.RangeDto;
import cn.mirevo.teach.assistant.difficulty.service.DifficultyService;
import cn.mirevo.teach.assistant.enums.DifficultyType;
import cn.mirevo.teach.assistant.enums.QuestionType;
import cn.mirevo.teach.assistant.enums.SourceTypeEnum;
import cn.mirevo.teach.assistant.exampaper.dto.ExamExportDto;
import cn.mirevo.teach.assistant.exampaper.dto.QuestionOptionDto;
import cn.mirevo.teach.assistant.exampaper.service.ExamQuestionsRelService;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeStaticService;
import cn.mirevo.teach.assistant.questions.convert.DocAnswerDto;
import cn.mirevo.teach.assistant.questions.convert.DocConvertBaseDto;
import cn.mirevo.teach.assistant.questions.convert.DocQuestionDto;
import cn.mirevo.teach.assistant.questions.dto.ImgDto;
import cn.mirevo.teach.assistant.questions.dto.ImgResult;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeQuestionEsModel;
import cn.mirevo.teach.assistant.questions.dto.MoreLikeThisResult;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.dto.QuestionItemDto;
import cn.mirevo.teach.assistant.questions.dto.SearchImgResult;
import cn.mirevo.teach.assistant.questions.req.ImportQuestionTaskAddReq;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.req.QuestionExportReq;
import cn.mirevo.teach.assistant.questions.req.QuestionListMultiFileReq;
import cn.mirevo.teach.assistant.questions.req.QuestionListQuery;
import cn.mirevo.teach.assistant.questions.req.QuestionNumReq;
import cn.mirevo.teach.assistant.questions.req.RefreshQuestionFinishAndWrongCountReq;
import cn.mirevo.teach.assistant.questions.resp.QuestionEsQueryResult;
import cn.mirevo.teach.assistant.questions.resp.QuestionFinishWrongCountResp;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.resp.QuestionsImportResp;
import cn.mirevo.teach.assistant.questions.resp.SimilarityResp;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.ImageSearchService;
import cn.mirevo.teach.assistant.questions.service.ImportQuestionTaskService;
import cn.mirevo.teach.assistant.questions.service.KnowledgeQuestionEsService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.DateUtil;
import cn.mirevo.teach.common.utils.HtmlToJson;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.ImageUtils;
import cn.mirevo.teach.common.utils.LocalDateTimeUtils;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
public class QuestionServiceImpl implements QuestionService {

    private static final Logger log = LoggerFactory.getLogger(QuestionServiceImpl.class);
    @Autowired
    private QuestionsMapper questionsMapper;

    @Autowired
    private QuestionKnowledgeRelMapper questionKnowledgeRelMapper;

    @Autowired
    private QuestionSourceMapper questionSourceMapper;

    @Autowired
    private KnowledgePointMapper knowledgePointMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * Supplies the business num for every inserted question, relation and knowledge statistic row.
     * Generated nums, not database ids, are what callers and the indexes use to refer to
     * questions.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private EsService esService;

    @Autowired
    private ImageSearchService imageSearchService;

    @Autowired
    private ExamQuestionsRelService examQuestionsRelService;

    @Autowired
    private ExamService examService;

    @Autowired
    private DifficultyService difficultyService;

    @Autowired
    private UserMapper userMapper;

    /**
     * Shared HTTP client for the document conversion endpoints and the export endpoint below.
     */
    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private KnowledgeService knowledgeService;

    @Autowired
    private KnowledgeStaticService knowledgeStaticService;

    @Autowired
    private QuestionService questionService;

    @Autowired
    private AnswerEsService answerEsService;

    @Autowired
    private KnowledgeQuestionEsService knowledgeQuestionEsService;

    @Autowired
    private ExamMapper examMapper;

    @Autowired
    private ExamUsageService examUsageService;

    @Autowired
    private ImportQuestionTaskService importQuestionTaskService;

    /**
     * Endpoint that receives the uploaded question document as a multipart "file" field. It
     * answers with JSON that is read as DocConvertBaseDto<DocQuestionDto>.
     */
    @Value("${teach.questionConvertUrl:http://convert.example/wt/import.aspx}")
    private String questionConvertUrl;

    /**
     * Same contract as questionConvertUrl, but for the answer-and-explanation document, which is
     * read as DocConvertBaseDto<DocAnswerDto>.
     */
    @Value("${teach.answerConvertUrl:http://convert.example/wt/importanswer.aspx}")
    private String answerConvertUrl;

    /**
     * Endpoint that receives the JSON built by export (filetype plus list). It answers with an
     * ExamExportDto whose url points at the generated file.
     */
    @Value("${teach.exportQuestionUrl:http://convert.example/wt/outquestion.aspx}")
    private String exportQuestionUrl;

    /**
     * Row types whose finish and wrong counts are read directly from answer data during the count
     * refresh: standalone singles and material sub-questions.
     */
    private static final List<Integer> SINGLE_CHOICE_TYPES = Lists.newArrayList(
            QuestionType.SINGLE.getType(),
            QuestionType.MATERIAL_SINGLE.getType());

    /**
     * Parent rows whose counts are not answered directly. They are summed from their
     * MATERIAL_SINGLE children during the count refresh.
     */
    private static final List<Integer> MAIN_MATERIAL_TYPES = Lists.newArrayList(
            QuestionType.MATERIAL.getType());

    /**
     * Returns the single nearest indexed question in the caller's business, with its score, num
     * and full text. When nothing is found it returns similarity 0.0 with empty num and digest, so
     * a threshold check such as the import's similarity >= minSimilarity treats it as no match.
     * The caller must be logged in because bizId comes from LoginUtils.
     */
    @Override
    public SimilarityResp checkSimilarity(QuestionDto question) {
        log.info("checkSimilarity with question={}", question);
        question.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        // 相似性计算 数量为1
        SimilarityResp resp = new SimilarityResp();
        List<MoreLikeThisResult> list = esService.moreLikeThisQuery2(bizId, question, 1);
        if (CollectionUtils.isEmpty(list)) {
            resp.setSimilarity(0.0);
            resp.setQuestionDigist("");
            resp.setQuestionNum("");
            return resp;
        }

        // Only the top hit is read, because the query above asks for a single result. Its document
        // id is then used to load the indexed question for the num and text shown to the user.
        double similarity = list.get(0).getSimilarity();
        String id = list.get(0).getId();
        // 根据id获取题目
        QuestionEsModel questionEsModel = esService.queryByDocId(bizId, id);
        resp.setSimilarity(similarity);
        resp.setQuestionNum(questionEsModel.getNum());
        resp.setQuestionDigist(questionEsModel.getFullText());
        return resp;
    }

    /**
     * Creates one question group in a single transaction and returns the parent num. A SINGLE
     * request becomes one row that is its own parent. Any other type becomes a MATERIAL parent
     * plus one child per item. Relation rows, knowledge statistics and image registrations follow.
     * Both index writes are deferred until the commit, so a rollback leaves the indexes untouched.
     * Any failed Preconditions check throws IllegalArgumentException, which rolls back because
     * rollbackFor covers all exceptions.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String addQuestion(QuestionDto question) {
        log.info("addQuestion with question={}", question);
        question.validate();
        QuestionSource questionSource = questionSourceMapper.queryByNum(question.getSourceExamNum());
        Preconditions.checkArgument(Objects.nonNull(questionSource), "题源num不存在");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();

        // Union of the knowledge nums across all items, so one mapper call resolves every num in
        // the request.
        Set<String> knowledgeNums = question.getQuestionList().stream()
                .map(QuestionItemDto::getAcknowledgeNums)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        Map<String, Long> knowledgeNum2Id = knowledgePointMapper.queryByNums(knowledgeNums);
        // Every requested num must resolve. For example, if the request uses {K1, K2} and only K1
        // exists, containsAll fails and nothing is inserted.
        Preconditions.checkArgument(MapUtils.isNotEmpty(knowledgeNum2Id) && knowledgeNum2Id.keySet().containsAll(knowledgeNums), "knowledgeNums 不存在");

        List<Questions> questionsList = Lists.newArrayList();
        List<QuestionKnowledgeRel> questionKnowledgeRels = Lists.newArrayList();
        Map<String, List<Long>> questionNum2knowledgeIds = Maps.newHashMap();
        Long parentId;
        String parentNum;
        List<KnowledgeQuestionEsModel> knowledgeQuestionEsModels = Lists.newArrayList();
        // For a standalone question only the first item of questionList is stored.
        if(Objects.equals(question.getType(), QuestionType.SINGLE.getType())) {
            QuestionItemDto questionItemDto = question.getQuestionList().get(0);
            // The row is inserted with parentId 0 because its id does not exist yet. The next
            // lines point parentId at its own id and update the row, so the single row becomes its
            // own parent.
            Questions item = insertQuestion(questionSource.getId(), userId, bizId, questionItemDto,
                    null, null, knowledgeNum2Id);
            item.setParentId(item.getId());
            parentId = item.getId();
            parentNum = item.getNum();
            questionsMapper.updateById(item);

            questionsList.add(item);
            // acknowledgeIds was just stored as a comma-joined string. Splitting it back gives the
            // knowledge id list the index document needs, keyed by num for synchToEs.
            questionNum2knowledgeIds.put(item.getNum(), Arrays.stream(item.getAcknowledgeIds().split(","))
                    .map(Long::valueOf).collect(Collectors.toList()));

            collectKnowledgeRel(userId, bizId, knowledgeNum2Id, questionKnowledgeRels, questionItemDto, item);

            // collectKnowledgeQuestion looks up each relation's question in this map, so it must
            // hold every question that has relations.
            Map<Long, Questions> questionId2Entity = Maps.newHashMap();
            questionId2Entity.put(item.getId(), item);
            collectKnowledgeQuestion(questionSource, userId, bizId, questionKnowledgeRels, knowledgeQuestionEsModels, questionId2Entity);
        } else {
            // The material parent is inserted before its children so its generated id can be
            // passed to each child as parentId.
            Questions materialQuestion = insertMaterial(question, questionSource, userId, bizId, knowledgeNum2Id);
            materialQuestion.setParentId(materialQuestion.getId());
            parentId = materialQuestion.getId();
            parentNum = materialQuestion.getNum();

            questionsList.add(materialQuestion);
            // The parent's acknowledgeIds is the union of all knowledge ids in the request, as set
            // in insertMaterial.
            questionNum2knowledgeIds.put(materialQuestion.getNum(), Arrays.stream(materialQuestion.getAcknowledgeIds().split(","))
                    .map(Long::valueOf).collect(Collectors.toList()));
            List<Integer> initDifficultyType = Lists.newArrayList();
            Map<Long, Questions> questionId2Entity = Maps.newHashMap();
            // The loop index becomes each child's materialSeq (0, 1, 2 …). This keeps the request
            // order when the group is read back sorted by materialSeq.
            for (int i = 0; i < question.getQuestionList().size(); i++) {
                QuestionItemDto questionItemDto = question.getQuestionList().get(i);
                Questions questions = insertQuestion(questionSource.getId(), userId, bizId, questionItemDto, parentId,
                        i, knowledgeNum2Id);
                questionsList.add(questions);
                collectKnowledgeRel(userId, bizId, knowledgeNum2Id, questionKnowledgeRels, questionItemDto, questions);

                questionNum2knowledgeIds.put(questions.getNum(), Arrays.stream(questions.getAcknowledgeIds().split(","))
                        .map(Long::valueOf).collect(Collectors.toList()));

                initDifficultyType.add(questionItemDto.getDifficultyType());

                questionId2Entity.put(questions.getId(), questions);
            }

            collectKnowledgeQuestion(questionSource, userId, bizId, questionKnowledgeRels, knowledgeQuestionEsModels, questionId2Entity);

            // The parent's default difficulty is the rounded mean of its children's difficulty
            // types. For example, [1, 2, 2] gives 5/3 ≈ 1.67, which rounds to 2. The parent was
            // first stored with MEDIUM, so a second update is needed here.
            materialQuestion.setInitDifficulty(averageDifficultyType(initDifficultyType));
            questionsMapper.updateById(materialQuestion);
        }
        // Relations exist only for rows created through insertQuestion. A material parent's
        // knowledge ids live only in its acknowledgeIds column.
        questionKnowledgeRelMapper.batchInsert(questionKnowledgeRels);

        // Passing classExamId 0 creates question-level statistics with zero counts, one per new
        // relation.
        List<KnowledgeStatic> knowledgeStaticList = collectKnowledgeStatic(userId, bizId, 0L, questionKnowledgeRels);
        knowledgeStaticService.insertOrUpdate(knowledgeStaticList);

        // Rows are re-read by parent id so the image scan sees every row of the group, including
        // the parent's htmlMaterial. Image registration runs immediately, not after the commit.
        List<Questions> questions = questionsMapper.queryByParentIds(Lists.newArrayList(parentId));
        // 通知图像搜索服务图片上传
        uploadImageToImageService(bizId, parentNum, questions);

        // 同步数据至es 入库事务提交成功再同步
        synchToEs(bizId, questionsList, questionNum2knowledgeIds, true);

        // The knowledge-question documents were built before the relations were inserted. They
        // carry their own composed nums, so no database ids from later steps are needed.
        knowledgeQuestionSynchToEs(bizId, knowledgeQuestionEsModels);
        return parentNum;
    }

    /**
     * Composes the knowledge-question document num as knowledgeId$$sourceExamId$$questionId. For
     * example, knowledge 7, source 3 and question 42 give "7$$3$$42". updateKnowledgeQuestion
     * builds keys in the same format to diff old and new documents.
     */
    private String generateKnowledgeQuestionNum(Long knowledgeId, Long sourceExamId, Long questionId) {
        return String.format("%d$$%d$$%d", knowledgeId, sourceExamId, questionId);
    }

    /**
     * Builds one knowledge-question document per relation and appends it to
     * knowledgeQuestionEsModels. The document copies type, parentId and enabled from the matching
     * question, and the source id from questionSource. Every relation's questionId must be present
     * in questionId2Entity.
     */
    private void collectKnowledgeQuestion(QuestionSource questionSource, Long userId, Long bizId,
                                          List<QuestionKnowledgeRel> questionKnowledgeRels, List<KnowledgeQuestionEsModel> knowledgeQuestionEsModels,
                                          Map<Long, Questions> questionId2Entity) {
        for (QuestionKnowledgeRel knowledgeRel : questionKnowledgeRels) {
            Questions questions = questionId2Entity.get(knowledgeRel.getQuestionId());
            KnowledgeQuestionEsModel knowledgeQuestionEsModel = new KnowledgeQuestionEsModel();
            knowledgeQuestionEsModel.setNum(generateKnowledgeQuestionNum(knowledgeRel.getAcknowledgeId(),
                    questionSource.getId(), knowledgeRel.getQuestionId()));
            knowledgeQuestionEsModel.setQuestionType(questions.getType());
            knowledgeQuestionEsModel.setBizId(bizId);
            knowledgeQuestionEsModel.setCreateBy(userId);
            knowledgeQuestionEsModel.setCreateTime(new Date());
            knowledgeQuestionEsModel.setQuestionId(knowledgeRel.getQuestionId());
            knowledgeQuestionEsModel.setKnowledgeId(knowledgeRel.getAcknowledgeId());
            knowledgeQuestionEsModel.setParentId(questions.getParentId());
            knowledgeQuestionEsModel.setSourceExamId(questionSource.getId());
            knowledgeQuestionEsModel.setUpdateBy(userId);
            knowledgeQuestionEsModel.setUpdateTime(new Date());
            knowledgeQuestionEsModel.setEnabled(questions.getEnabled());
            knowledgeQuestionEsModels.add(knowledgeQuestionEsModel);
        }
    }

    /**
     * 添加材料
     *
     * @param question
     * @param questionSource
     * @param userId
     * @param bizId
     * @param knowledgeNum2Id
     * @return
     */
    private Questions insertMaterial(QuestionDto question, QuestionSource questionSource, Long userId, Long bizId,
                                     Map<String, Long> knowledgeNum2Id) {
        Questions item = new Questions();
        item.setBizId(bizId);
        item.setNum(idGen.getNum());
        item.setMaterialSeq(0);
        item.setType(QuestionType.MATERIAL.getType());
        // Full text is built from the material plus every item, so a search hit on the parent
        // covers its children's text too.
        item.setFullText(esService.getFullText(question.getMaterial(), question.getQuestionList()));
        item.setSourceExamId(questionSource.getId());
        item.setAcknowledgeIds(StringUtils.join(knowledgeNum2Id.values(), ","));
        // Placeholder difficulty. addQuestion overwrites it with the children's average once they
        // are inserted.
        item.setInitDifficulty(DifficultyType.MEDIUM.getValue());
        // 非空字段
        item.setMaterial("");
        item.setDescription("");
        item.setOptions("");
        item.setExplanation("");
        item.setAnswer("");
        item.setExplanationVideo("");
        item.setDocxMaterial("");
        item.setDocxDescription("");
        item.setDocxOptions("");
        item.setDocxExplanation("");
        // Only htmlMaterial carries content on a parent row. Description, options, answer and
        // explanation live on the children.
        item.setHtmlMaterial(question.getMaterial());
        item.setHtmlDescription("");
        item.setHtmlOptions("");
        item.setHtmlExplanation("");
        item.setDifficulty(new BigDecimal(0));
        item.setEnabled(1);
        item.setWrongCount(0);
        item.setFinishCount(0);
        item.setCreateBy(userId);
        item.setUpdateBy(userId);
        item.setCreateTime(LocalDateTime.now());
        item.setUpdateTime(LocalDateTime.now());
        questionsMapper.insert(item);
        return item;
    }

    /**
     * 插入小题
     *
     * @param userId
     * @param bizId
     * @param questionItemDto
     * @param parentId
     * @param materialSeq
     * @param knowledgeNum2Id
     * @return
     */
    private Questions insertQuestion(Long sourceExamId, Long userId, Long bizId, QuestionItemDto questionItemDto,
                                     Long parentId, Integer materialSeq, Map<String, Long> knowledgeNum2Id) {
        Questions item = new Questions();
        item.setBizId(bizId);
        // Each row gets its own generated num, which becomes its key in the indexes and the image
        // service.
        item.setNum(idGen.getNum());
        // 没有parentId时默认为0
        if (Objects.nonNull(parentId)) {
            item.setParentId(parentId);
        } else {
            item.setParentId(0L);
        }
        // A non-null materialSeq marks a child of a material group and sets type MATERIAL_SINGLE.
        // A null materialSeq means a standalone SINGLE question stored with seq 0.
        if (Objects.nonNull(materialSeq)) {
            item.setMaterialSeq(materialSeq);
            item.setType(QuestionType.MATERIAL_SINGLE.getType());
        } else {
            item.setMaterialSeq(0);
            item.setType(QuestionType.SINGLE.getType());
        }
        // Full text covers this item only. The parent row keeps the combined text.
        item.setFullText(esService.getFullText(null, Lists.newArrayList(questionItemDto)));
        item.setSourceExamId(sourceExamId);
        // Knowledge nums are mapped to ids in request order and stored comma-joined. For example,
        // nums [K2, K1] mapping to 5 and 3 give "5,3".
        List<Long> acknowledgeIds = questionItemDto.getAcknowledgeNums().stream().map(knowledgeNum2Id::get)
                .collect(Collectors.toList());
        item.setAcknowledgeIds(StringUtils.join(acknowledgeIds, ","));
        item.setInitDifficulty(questionItemDto.getDifficultyType());
        item.setMaterial("");
        item.setDescription("");
        item.setOptions("");
        item.setExplanation("");
        item.setAnswer(questionItemDto.getAnswer());
        item.setExplanationVideo(questionItemDto.getExplanationVideoUrl());
        item.setDocxMaterial("");
        item.setDocxDescription("");
        item.setDocxOptions("");
        item.setDocxExplanation("");
        item.setHtmlMaterial("");
        item.setHtmlDescription(questionItemDto.getDescription());
        item.setHtmlOptions(questionItemDto.getOptions());
        // Blank explanations are stored as an empty string, matching the other text columns that
        // are filled with "".
        if(StringUtils.isNotBlank(questionItemDto.getExplanation())) {
            item.setHtmlExplanation(questionItemDto.getExplanation());
        } else{
            item.setHtmlExplanation("");
        }
        item.setDifficulty(new BigDecimal(0));
        item.setEnabled(1);
        item.setWrongCount(0);
        item.setFinishCount(0);
        item.setCreateBy(userId);
        item.setUpdateBy(userId);
        item.setCreateTime(LocalDateTime.now());
        item.setUpdateTime(LocalDateTime.now());
        questionsMapper.insert(item);
        return item;
    }

    /**
     * Registers the images of one group again. The group's num is taken from the row that is its
     * own parent, and get() throws if no such row is among the loaded rows. An empty group returns
     * without calling the image service.
     */
    @Override
    public void fixImageUpload(Long bizId, Long parentQuestionId) {
        log.info("fixImageUpload with bizId={}, parentQuestionId={}", bizId, parentQuestionId);
        List<Questions> questions = questionsMapper.queryByParentIds(Lists.newArrayList(parentQuestionId));
        if (CollectionUtils.isEmpty(questions)) {
            return;
        }
        String parentNum = questions.stream().filter(item -> Objects.equals(item.getId(), item.getParentId()))
                .findFirst().get().getNum();

        uploadImageToImageService(bizId, parentNum, questions);
    }

    /**
     * Groups every row of the business by parentId and registers each group's images under the num
     * of its root row. A standalone question forms a group of one, because its parentId is its own
     * id.
     */
    @Override
    public void fixAllImageUpload(Long bizId) {
        log.info("fixAllImageUpload with bizId={}", bizId);
        List<Questions> questions = questionsMapper.selectList(new LambdaQueryWrapper<Questions>().eq(Questions::getBizId, bizId));
        if (CollectionUtils.isEmpty(questions)) {
            return;
        }
        Map<Long, List<Questions>> parentId2Questions = questions.stream()
                .collect(Collectors.groupingBy(Questions::getParentId));
        parentId2Questions.forEach((parentId, list) -> {
            String parentNum = list.stream().filter(item -> Objects.equals(item.getId(), item.getParentId()))
                    .findFirst().get().getNum();
            uploadImageToImageService(bizId, parentNum, list);
        });
    }

    /**
     * Collects images per row from four HTML fields, in the order material, description,
     * explanation, options. It then registers each image under the row num and the group's
     * parentNum with an empty attribute map. The image name is its alt text, or else its index in
     * the row's combined list. For example, two images without alt become "0" and "1".
     */
    public void uploadImageToImageService(Long bizId, String parentNum, List<Questions> questions) {
        Map<String, List<ImgDto>> questionNum2imageUrls = Maps.newHashMap();
        for (Questions item : questions) {
            List<ImgDto> imgList = Lists.newArrayList();
            imgList.addAll(findImageUrl(item.getHtmlMaterial()));
            imgList.addAll(findImageUrl(item.getHtmlDescription()));
            imgList.addAll(findImageUrl(item.getHtmlExplanation()));
            imgList.addAll(findImageUrl(item.getHtmlOptions()));
            questionNum2imageUrls.put(item.getNum(), imgList);
        }
        questionNum2imageUrls.forEach((questionNum, imgUrls) -> {
            for (int i = 0; i < imgUrls.size(); i++) {
                ImgDto imgDto = imgUrls.get(i);
                String imgUrl = imgDto.getSrc();
                String imgName = StringUtils.isNotBlank(imgDto.getAlt()) ? imgDto.getAlt() : String.valueOf(i);
                imageSearchService.add(bizId, questionNum, parentNum, imgName, imgUrl, Maps.newHashMap());
            }
        });
    }

    /**
     * Lazily matches from "<img" to the first following ">", one whole tag per find.
     */
    private static final Pattern imgPattern = Pattern.compile("<img.+?>");

    /**
     * Takes the src value only when it starts with http. The optional backslash before each quote
     * also lets it match JSON-escaped HTML such as src=\"http…\".
     */
    private static final Pattern imgSrcPattern = Pattern.compile("(?<=src=\\\\?\")http[^\"]{1,}?(?=\\\\?\")");

    /**
     * Alt text, accepting the same optional escaped quotes as the src pattern.
     */
    private static final Pattern imgAltPattern = Pattern.compile("(?<=alt=\\\\?\").*?(?=\\\\?\")");

    /**
     * Returns one ImgDto per img tag that passes the size check. Alt is optional. A tag whose src
     * does not match keeps a null src, which is then handed to the size check as is.
     */
    private List<ImgDto> findImageUrl(String text) {
        List<ImgDto> imgDtoList = Lists.newArrayList();
        Matcher matcher = imgPattern.matcher(text);
        while(matcher.find()) {
            ImgDto imgDto = new ImgDto();
            String imgTag = matcher.group();
            Matcher imgSrcMatcher = imgSrcPattern.matcher(imgTag);
            if(imgSrcMatcher.find()) {
                String srcUrl = imgSrcMatcher.group();
                if(StringUtils.isBlank(srcUrl)) {
                    continue;
                }
                imgDto.setSrc(srcUrl);
            }

            Matcher imgAltMatcher = imgAltPattern.matcher(imgTag);
            if(imgAltMatcher.find()) {
                imgDto.setAlt(imgAltMatcher.group());
            }
            // Images that fail ImageUtils.checkUrlImageSizeMatch with these bounds (100, 4096 and
            // 4*1024*1024 = 4194304) are dropped and never reach the image search service.
            if(ImageUtils.checkUrlImageSizeMatch(imgDto.getSrc(), 100, 4096,
                    100, 4096, 4*1024*1024)) {
                imgDtoList.add(imgDto);
            }
        }
        return imgDtoList;
    }

    /**
     * Removes image search entries for every question num in the business, one delete call per
     * row, with no image name given.
     */
    @Override
    public void fixDeleteImage(Long bizId) {
        List<Questions> questions = questionsMapper.selectList(new LambdaQueryWrapper<Questions>().eq(Questions::getBizId, bizId));
        for (Questions question : questions) {
            imageSearchService.delete(bizId, question.getNum(), null);
        }
    }

    /**
     * Maps each relation to a fresh statistics row with its own num and zero finish and wrong
     * counts. A null classExamId is stored as 0, the value used for question-level statistics. The
     * returned list matches the input order.
     */
    @Override
    public List<KnowledgeStatic> collectKnowledgeStatic(Long userId, Long bizId, Long classExamId, List<QuestionKnowledgeRel> questionKnowledgeRels) {
        return  questionKnowledgeRels.stream().map(rel-> {
            KnowledgeStatic knowledgeStatic = new KnowledgeStatic();
            knowledgeStatic.setKnowledgeId(rel.getAcknowledgeId());
            knowledgeStatic.setQuestionId(rel.getQuestionId());
            knowledgeStatic.setNum(idGen.getNum());
            knowledgeStatic.setWrongCount(0);
            knowledgeStatic.setFinishCount(0);
            knowledgeStatic.setCreateTime(new Date());
            knowledgeStatic.setUpdateTime(new Date());
            knowledgeStatic.setIsDeleted(0);
            knowledgeStatic.setCreateBy(userId);
            knowledgeStatic.setUpdateBy(userId);
            if(classExamId == null) {
                knowledgeStatic.setClassExamId(0L);
            } else {
                knowledgeStatic.setClassExamId(classExamId);
            }
            knowledgeStatic.setBizId(bizId);
            return knowledgeStatic;
        }).collect(Collectors.toList());
    }

    /**
     * Writes knowledge-question documents only after a successful commit when a real transaction
     * is active, so rolled-back rows never appear in the index. Without a transaction it writes at
     * once. The collection is captured by reference and read when afterCommit runs.
     */
    private void knowledgeQuestionSynchToEs(Long bizId, Collection<KnowledgeQuestionEsModel> list) {
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(
                    new TransactionSynchronizationAdapter() {
                        @Override
                        public void afterCommit() {
                            super.afterCommit();
                            knowledgeQuestionEsService.batchInsert(bizId, list);
                        }

                        @Override
                        public void afterCompletion(int status) {
                            super.afterCompletion(status);
                            // afterCommit is not called when the transaction does not commit, so
                            // this log line is the only trace that the index write was skipped.
                            if (status != STATUS_COMMITTED) {
                                log.warn("提交事务异常，数据可能回滚");
                            }
                        }
                    });
        } else {
            knowledgeQuestionEsService.batchInsert(bizId, list);
        }
    }

    /**
     * 向es同步数据
     * @param questionsList
     */
    private void synchToEs(Long bizId, List<Questions> questionsList, Map<String, List<Long>> questionNum2knowledgeIds, boolean insertOrUpdate) {
        List<QuestionEsModel> questionEsModels = Lists.newArrayList();
        for (Questions questions : questionsList) {
            questionEsModels.add(QuestionEsModel.convertFromQuestions(questions, questionNum2knowledgeIds.getOrDefault(questions.getNum(), Lists.newArrayList())));
        }
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(
                    new TransactionSynchronizationAdapter() {
                        @Override
                        public void afterCommit() {
                            super.afterCommit();
                            insertOrUpdateQuestionEsModel(insertOrUpdate, bizId, questionEsModels);
                        }

                        @Override
                        public void afterCompletion(int status) {
                            super.afterCompletion(status);
                            if (status != STATUS_COMMITTED) {
                                log.warn("提交事务异常，数据可能回滚");
                            }
                        }
                    });
        } else {
            insertOrUpdateQuestionEsModel(insertOrUpdate, bizId, questionEsModels);
        }
    }

    /**
     * true sends the documents to questionBatchInsert, and false to questionBatchUpdate.
     */
    private void insertOrUpdateQuestionEsModel(boolean insertOrUpdate, Long bizId, List<QuestionEsModel> questionEsModels) {
        if (insertOrUpdate) {
            esService.questionBatchInsert(bizId, questionEsModels);
        } else {
            esService.questionBatchUpdate(bizId, questionEsModels);
        }
    }

    /**
     * 收集知识点和题目关联数据
     * @param userId
     * @param bizId
     * @param knowledgeNum2Id
     * @param questionKnowledgeRels
     * @param questionItemDto
     * @param item
     */
    private void collectKnowledgeRel(Long userId, Long bizId, Map<String, Long> knowledgeNum2Id,
                                     List<QuestionKnowledgeRel> questionKnowledgeRels, QuestionItemDto questionItemDto,
                                     Questions item) {
        // One relation row per knowledge num of the item, all for the given question and enabled.
        // The caller batch-inserts them later.
        List<Long> knowledgeIds = questionItemDto.getAcknowledgeNums().stream().map(knowledgeNum2Id::get).collect(Collectors.toList());
        for (Long knowledgeId : knowledgeIds) {
            QuestionKnowledgeRel questionKnowledgeRel = new QuestionKnowledgeRel();
            questionKnowledgeRel.setQuestionId(item.getId());
            questionKnowledgeRel.setNum(idGen.getNum());
            questionKnowledgeRel.setBizId(bizId);
            questionKnowledgeRel.setEnabled(1);
            questionKnowledgeRel.setCreateBy(userId);
            questionKnowledgeRel.setCreateTime(LocalDateTime.now());
            questionKnowledgeRel.setUpdateBy(userId);
            questionKnowledgeRel.setUpdateTime(LocalDateTime.now());
            questionKnowledgeRel.setAcknowledgeId(knowledgeId);
            questionKnowledgeRels.add(questionKnowledgeRel);
        }
    }

    /**
     * Edits a group identified by its parent num inside one transaction. It first runs the checks,
     * then deletes removed children and inserts new ones. Next it diffs each existing child and
     * the parent, and batch-updates the changed rows. Only when something changed does it rebuild
     * relations, statistics, images and both indexes. "Answered" is decided once, from the first
     * child, and blocks deleting or adding children, changing an answer and changing the option
     * count.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editQuestion(QuestionDto questionReq) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("editQuestion with questionReq={}, operatorId={}",  questionReq, userId);
        questionReq.editValidate();
        Questions questions = questionsMapper.queryByNum(questionReq.getNum());
        Preconditions.checkArgument(Objects.nonNull(questions)
                && Objects.equals(questions.getEnabled(), 1), "题目不存在");

        // A question cannot move between SINGLE and MATERIAL, because the group layout (one
        // self-parented row versus parent plus children) depends on it.
        Preconditions.checkArgument(Objects.equals(questions.getType(), questionReq.getType()), "题目类型不能修改");
        QuestionSource questionSource = questionSourceMapper.queryByNum(questionReq.getSourceExamNum());
        Preconditions.checkArgument(Objects.nonNull(questionSource)
                && Objects.equals(questionSource.getEnabled(), 1), "题源sourceExamNum不存在");

        // Rows under the parent num with the MATERIAL row removed. For a standalone question this
        // leaves the self-parented row itself.
        List<Questions> questionsList = questionsMapper.queryByParentNums(Lists.newArrayList(questionReq.getNum()))
                .stream().filter(question -> !Objects.equals(question.getType(), QuestionType.MATERIAL.getType()))
                .collect(Collectors.toList());
        // Only the first child is checked for answers. A group counts as answered when that child
        // has at least one answer record.
        Long subQuestionId = questionsList.stream().findFirst().get().getId();
        List<Long> oldQuestionIds = questionsList.stream().map(Questions::getId).collect(Collectors.toList());
        // 先获取老数据
        List<KnowledgeQuestionEsModel> oldKnowledgeQuestionEsModels = knowledgeQuestionEsService.queryByQuestionIds(bizId, oldQuestionIds);

        Map<Long, Integer> questionId2Count = answerEsService.existAnswer(bizId, Lists.newArrayList(subQuestionId));
        boolean haveAnswer = questionId2Count.getOrDefault(subQuestionId, 0) > 0;
        Set<String> knowledgeNums = questionReq.getQuestionList().stream()
                .map(QuestionItemDto::getAcknowledgeNums)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        Map<String, Long> knowledgeNum2Id = knowledgePointMapper.queryByNums(knowledgeNums);
        Preconditions.checkArgument(MapUtils.isNotEmpty(knowledgeNum2Id) && knowledgeNum2Id.keySet().containsAll(knowledgeNums), "knowledgeNums 不存在");
        // 删除掉的题目
        Set<String> remainQuestionNums = questionReq.getQuestionList().stream()
                .map(QuestionItemDto::getNum)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Set<String> oldQuestionNums = questionsList.stream()
                .map(Questions::getNum)
                .collect(Collectors.toSet());
        // Children that exist but whose nums are missing from the request are removed. For
        // example, stored {A, B, C} and request items {A, C, new} delete B. New items have blank
        // nums, which were filtered out above, so they never count as kept.
        List<String> needDeleteQuestionNums = new ArrayList<>(CollectionUtils.subtract(oldQuestionNums, remainQuestionNums));
        if(CollectionUtils.isNotEmpty(needDeleteQuestionNums)) {
            if(haveAnswer) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "题目已做过了,不能删除题目");
            }
            // Deletes physically by id. The index copies are removed further down by comparing
            // index ids with the remaining rows.
            List<Long> needDeleteQuestionIds = questionsMapper.queryByNums(needDeleteQuestionNums).stream()
                    .map(Questions::getId)
                    .collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(needDeleteQuestionIds)) {
                questionsMapper.deleteBatchIds(needDeleteQuestionIds);
            }
        }

        Long parentId = questions.getId();
        String parentNum = questions.getNum();
        List<Questions> changedQuestions = Lists.newArrayList();
        List<String> answerChangedQuestions = Lists.newArrayList();
        List<String> optionAddQuestions = Lists.newArrayList();
        // seq is the item's position in the request. It is written as materialSeq for both new and
        // existing children, so reordering items in the request reorders the group.
        int seq = 0;
        boolean questionChanged = false;
        // 更新小题
        List<Integer> difficultyList = Lists.newArrayList();
        for(QuestionItemDto dto : questionReq.getQuestionList()) {
            Questions subQuestion = questionsMapper.queryByNum(dto.getNum());
            // An item whose num matches no row is treated as new.
            if(Objects.isNull(subQuestion)) {
                if(haveAnswer) {
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "题目做过了,不能新增小题");
                }
                // 新增的问题直接入库
                insertQuestion(questionSource.getId(), userId, bizId, dto, parentId, seq, knowledgeNum2Id);
                questionChanged = true;
                difficultyList.add(dto.getDifficultyType());
                seq++;
                continue;
            }
            // 题目已关联 不能再次关联
            if(!Objects.equals(subQuestion.getParentId(), parentId)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "小题题目已关联，不能再次关联");
            }
            // Returns true if the flag was already true or if this child changed. A changed child
            // is appended to changedQuestions for the batch update.
            questionChanged = collectChangedQuestions(userId, knowledgeNum2Id, changedQuestions, answerChangedQuestions,
                    optionAddQuestions, seq, questionChanged, dto, subQuestion);
            difficultyList.add(dto.getDifficultyType());

            seq++;
        }

        // These checks run after every item has been diffed, so the lists hold answer changes and
        // option-count changes from all children.
        if(haveAnswer) {
            Preconditions.checkArgument(CollectionUtils.size(answerChangedQuestions) == 0, "题目已做过了,不能修改正确选项,可以试试将正确选项内容放到正确选项上");
            Preconditions.checkArgument(CollectionUtils.size(optionAddQuestions) == 0, "题目已做过了,不能新增选项");
        }

        // Only a MATERIAL parent is compared and written here. When any child changed, its full
        // text and averaged difficulty are recomputed as well.
        questionChanged = updateMaterialQuestion(questionReq, userId, questions, questionSource, knowledgeNum2Id, questionChanged, difficultyList);

        // 批量更新已修改的题目
        if(CollectionUtils.isNotEmpty(changedQuestions)) {
            questionsMapper.batchUpdate(changedQuestions);
        }
        // 判断是否需要更新图片和图搜服务
        if(questionChanged) {
            // Everything below is rebuilt from the rows as now stored in this transaction, so
            // inserted, deleted and updated children are all reflected.
            Map<Long, List<Long>> questionId2knowledgeIds = Maps.newHashMap();
            Map<String, List<Long>> questionNum2knowledgeIds = Maps.newHashMap();
            Set<String> newQuestionKnowledgeRelsKeys = Sets.newHashSet();
            List<Questions> allQuestions = questionsMapper.queryByParentIds(Lists.newArrayList(parentId));
            List<Long> questionIds = allQuestions.stream().map(Questions::getId).collect(Collectors.toList());
            for (Questions allQuestion : allQuestions) {
                List<Long> knowledgeIds = Arrays.stream(allQuestion.getAcknowledgeIds().split(","))
                        .map(Long::valueOf)
                        .collect(Collectors.toList());
                questionId2knowledgeIds.put(allQuestion.getId(), knowledgeIds);
                questionNum2knowledgeIds.put(allQuestion.getNum(), knowledgeIds);

                // Relation keys take the form questionId$$knowledgeId, for example "42$$7". The
                // MATERIAL row is skipped because relations only exist for children and standalone
                // rows.
                if(!Objects.equals(QuestionType.MATERIAL.getType(), allQuestion.getType())) {
                    for (Long knowledgeId : knowledgeIds) {
                        String key = String.format("%d$$%d", allQuestion.getId(), knowledgeId);
                        newQuestionKnowledgeRelsKeys.add(key);
                    }
                }
            }
            Long materialQuestionId = null;
            Optional<Questions> option = allQuestions.stream()
                    .filter(question -> Objects.equals(question.getType(), QuestionType.MATERIAL.getType()))
                    .findFirst();
            if (option.isPresent()) {
                materialQuestionId = option.get().getId();
            }

            // 查询是否有变化的关系
            List<QuestionKnowledgeRel> oldQuestionKnowledgeRels = questionKnowledgeRelMapper.selectList(new LambdaQueryWrapper<QuestionKnowledgeRel>()
                            .in(QuestionKnowledgeRel::getQuestionId, questionIds))
                    .stream()
                    .collect(Collectors.toList());
            // Only enabled relations count as existing. needRemoveKeys holds the stored keys that
            // are no longer wanted. For example, stored {42$$7, 42$$8} and wanted {42$$7, 42$$9}
            // give {42$$8}.
            Set<String> oldQuestionKnowledgeRelsKeys = oldQuestionKnowledgeRels.stream()
                    .filter(rel -> Objects.equals(rel.getEnabled(), 1))
                    .map(rel -> String.format("%d$$%d", rel.getQuestionId(), rel.getAcknowledgeId()))
                    .collect(Collectors.toSet());
            Set<String> needRemoveKeys = new HashSet<>(CollectionUtils.subtract(oldQuestionKnowledgeRelsKeys, newQuestionKnowledgeRelsKeys));
            List<KnowledgeStatic> needDeletedKnowledgeStaticList = Lists.newArrayList();
            List<Long> needDeleteQuestionKnowledgeRelIds = Lists.newArrayList();
            // Every stored relation row whose key is in needRemoveKeys is deleted, whether or not
            // it is enabled. A matching statistics key is queued for removal alongside it.
            for(QuestionKnowledgeRel item : oldQuestionKnowledgeRels) {
                String key = String.format("%d$$%d", item.getQuestionId(), item.getAcknowledgeId());
                if(needRemoveKeys.contains(key)) {
                    needDeleteQuestionKnowledgeRelIds.add(item.getId());
                    needDeletedKnowledgeStaticList.add(buildKnowlegeStatic(bizId, item.getQuestionId(), item.getAcknowledgeId()));
                }
            }
            List<QuestionKnowledgeRel> questionKnowledgeRels = Lists.newArrayList();
            Long finalMaterialQuestionId = materialQuestionId;
            questionId2knowledgeIds.forEach((questionId, questionKnowledgeIds) -> {
                // The parent's knowledge ids stay on its row only. Returning here skips creating
                // relations for the MATERIAL row.
                if(Objects.equals(questionId, finalMaterialQuestionId)) {
                    return;
                }
                for (Long knowledgeId : questionKnowledgeIds) {
                    String relKey = String.format("%d$$%d", questionId, knowledgeId);
                    // A relation is created only for keys with no enabled row. In the example
                    // above only 42$$9 is inserted.
                    if(!oldQuestionKnowledgeRelsKeys.contains(relKey)) {
                        QuestionKnowledgeRel questionKnowledgeRel = new QuestionKnowledgeRel();
                        questionKnowledgeRel.setQuestionId(questionId);
                        questionKnowledgeRel.setNum(idGen.getNum());
                        questionKnowledgeRel.setBizId(bizId);
                        questionKnowledgeRel.setEnabled(1);
                        questionKnowledgeRel.setCreateBy(userId);
                        questionKnowledgeRel.setCreateTime(LocalDateTime.now());
                        questionKnowledgeRel.setUpdateBy(userId);
                        questionKnowledgeRel.setUpdateTime(LocalDateTime.now());
                        questionKnowledgeRel.setAcknowledgeId(knowledgeId);
                        questionKnowledgeRels.add(questionKnowledgeRel);
                    }
                }
            });
            if(CollectionUtils.isNotEmpty(questionKnowledgeRels)) {
                // Inserts go in chunks of 50 relation rows per mapper call.
                for (List<QuestionKnowledgeRel> list : Lists.partition(questionKnowledgeRels, 50)) {
                    questionKnowledgeRelMapper.batchInsert(list);
                }
            }

            if(CollectionUtils.isNotEmpty(needDeleteQuestionKnowledgeRelIds)) {
                questionKnowledgeRelMapper.deleteBatchIds(needDeleteQuestionKnowledgeRelIds);
            }

            // Statistics are created only for the newly inserted relations, and those for removed
            // relations are deleted. Statistics of unchanged relations keep their counts.
            List<KnowledgeStatic> knowledgeStaticList = collectKnowledgeStatic(userId, bizId, 0L, questionKnowledgeRels);
            knowledgeStaticService.insertOrUpdate(knowledgeStaticList);
            if(CollectionUtils.isNotEmpty(needDeletedKnowledgeStaticList)) {
                knowledgeStaticService.delete(needDeletedKnowledgeStaticList);
            }

            // 重新上传图片
            imageSearchService.delete(bizId, parentNum, null);
            // Entries under the parent num were removed just above, so every remaining row's
            // current images are registered once.
            uploadImageToImageService(bizId, parentNum, allQuestions);

            // 更新关联关系
            updateKnowledgeQuestion(questionReq, bizId, userId, questionSource, oldKnowledgeQuestionEsModels);

            // 同步数据至ES
            synchToEs(bizId, allQuestions, questionNum2knowledgeIds, true);
            // 删除掉的小题删掉
            List<Long> allIds = esService.queryByParentIds(bizId, Sets.newHashSet(parentId))
                    .stream().map(QuestionEsModel::getId)
                    .collect(Collectors.toList());
            allIds.removeAll(questionIds);
            esService.questionDelete(bizId, allIds);
            log.info("update question success, num={}", questions.getNum());
        }
    }

    /**
     * Rebuilds the knowledge-question documents for the group's current children from the stored
     * relations. It then diffs them against the documents captured before the edit, using the key
     * knowledgeId$$sourceExamId$$questionId. Stale documents are deleted by their stored num and
     * new ones inserted, while unchanged keys are left alone. Because the source id is part of the
     * key, a source change replaces every document of the group.
     */
    private void updateKnowledgeQuestion(QuestionDto questionReq, Long bizId, Long userId, QuestionSource questionSource,
                                         List<KnowledgeQuestionEsModel> oldKnowledgeQuestionEsModels) {
        List<Questions> questionsList = questionsMapper.queryByParentNums(Lists.newArrayList(questionReq.getNum()))
                .stream().filter(question -> !Objects.equals(question.getType(), QuestionType.MATERIAL.getType()))
                .collect(Collectors.toList());
        Map<Long, Questions> newQuestionIds2Entity = questionsList.stream().collect(Collectors.toMap(Questions::getId, Function.identity()));
        List<QuestionKnowledgeRel> newQuestionKnowledgeRels = questionKnowledgeRelMapper.queryByQuestionIds(newQuestionIds2Entity.keySet());

        List<KnowledgeQuestionEsModel> knowledgeQuestionEsModelList = Lists.newArrayList();
        collectKnowledgeQuestion(questionSource, userId, bizId, newQuestionKnowledgeRels, knowledgeQuestionEsModelList, newQuestionIds2Entity);

        Map<String, KnowledgeQuestionEsModel> oldKnowledgeQuestionEsModelMap = oldKnowledgeQuestionEsModels.stream()
                .collect(Collectors.toMap(model -> String.format("%d$$%d$$%d", model.getKnowledgeId(),
                        model.getSourceExamId(), model.getQuestionId()), Function.identity()));

        Map<String, KnowledgeQuestionEsModel> newKnowledgeQuestionEsModelMap = knowledgeQuestionEsModelList.stream()
                .collect(Collectors.toMap(model -> String.format("%d$$%d$$%d", model.getKnowledgeId(),
                        model.getSourceExamId(), model.getQuestionId()), Function.identity()));

        Collection<String> needDeleteKnowledgeQuestionEsModelKeys = CollectionUtils.subtract(oldKnowledgeQuestionEsModelMap.keySet(),
                newKnowledgeQuestionEsModelMap.keySet());

        Collection<String> needInsertKnowledgeQuestionEsModelKeys = CollectionUtils.subtract(newKnowledgeQuestionEsModelMap.keySet(),
                oldKnowledgeQuestionEsModelMap.keySet());
        if(CollectionUtils.isNotEmpty(needDeleteKnowledgeQuestionEsModelKeys)) {
            List<String> needDeleteKnowledgeQuestionEsModelNums = needDeleteKnowledgeQuestionEsModelKeys.stream()
                    .map(oldKnowledgeQuestionEsModelMap::get)
                    .map(KnowledgeQuestionEsModel::getNum)
                    .collect(Collectors.toList());
            knowledgeQuestionEsService.batchDelete(bizId, needDeleteKnowledgeQuestionEsModelNums);
        }
        if(CollectionUtils.isNotEmpty(needInsertKnowledgeQuestionEsModelKeys)) {
            List<KnowledgeQuestionEsModel> needInsertKnowledgeQuestionEsModel = needInsertKnowledgeQuestionEsModelKeys.stream()
                    .map(newKnowledgeQuestionEsModelMap::get)
                    .collect(Collectors.toList());

            knowledgeQuestionEsService.batchInsert(bizId, needInsertKnowledgeQuestionEsModel);
        }
    }

    /**
     * Carries only biz, question and knowledge ids, which identify the statistics row to delete.
     */
    private KnowledgeStatic buildKnowlegeStatic(Long bizId, Long questionId, Long knowledgeId) {
        KnowledgeStatic knowledgeStatic = new KnowledgeStatic();
        knowledgeStatic.setBizId(bizId);
        knowledgeStatic.setQuestionId(questionId);
        knowledgeStatic.setKnowledgeId(knowledgeId);
        return knowledgeStatic;
    }

    /**
     * Applies only to a MATERIAL parent and returns the updated changed flag. It compares the
     * material HTML, the source and the set of all requested knowledge ids with what is stored,
     * ignoring order. The parent is rewritten when any of these differ or when a child already
     * changed, because the combined full text and the averaged difficulty depend on the children.
     */
    private boolean updateMaterialQuestion(QuestionDto questionReq, Long userId, Questions questions,
                                           QuestionSource questionSource, Map<String, Long> knowledgeNum2Id,
                                           boolean questionChanged, List<Integer> difficultyList) {
        if(Objects.equals(questions.getType(), QuestionType.MATERIAL.getType())) {
            if(!StringUtils.equals(questionReq.getMaterial(), questions.getHtmlMaterial())) {
                questionChanged = true;
                questions.setHtmlMaterial(questionReq.getMaterial());
            }
            if(!Objects.equals(questionSource.getId(), questions.getSourceExamId())) {
                questionChanged = true;
                questions.setSourceExamId(questionSource.getId());
            }
            // The stored comma-joined ids are parsed into a set. The comparison then holds
            // regardless of the order the ids were stored in.
            Set<Long> oldAcknowledgeIds = Arrays.stream(questions.getAcknowledgeIds().split(","))
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
            // 题目知识点
            if(!CollectionUtils.isEqualCollection(knowledgeNum2Id.values(), oldAcknowledgeIds)) {
                questionChanged = true;
                questions.setAcknowledgeIds(StringUtils.join(knowledgeNum2Id.values(), ","));
            }
            if(questionChanged) {
                questions.setFullText(esService.getFullText(questionReq.getMaterial(), questionReq.getQuestionList()));
                questions.setUpdateBy(userId);
                questions.setUpdateTime(LocalDateTime.now());

                // 材料难度
                questions.setInitDifficulty(averageDifficultyType(difficultyList));
                questionsMapper.updateById(questions);
            }
        }
        return questionChanged;
    }

    /**
     * Copies every differing field from the request item onto the stored child and returns the
     * combined changed flag. Answer changes are recorded in answerChangedQuestions. Option lists
     * whose parsed length differs are recorded in optionAddQuestions, so editing option text
     * without changing the count is not recorded there. Changed children get a rebuilt full text
     * and are appended to changedQuestions.
     */
    private boolean collectChangedQuestions(Long userId, Map<String, Long> knowledgeNum2Id, List<Questions> changedQuestions,
                                            List<String> answerChangedQuestions, List<String> optionAddQuestions, int seq,
                                            boolean questionChanged, QuestionItemDto dto, Questions subQuestion) {
        boolean changed = false;
        if (!StringUtils.equals(dto.getDescription(), subQuestion.getHtmlDescription())) {
            subQuestion.setHtmlDescription(dto.getDescription());
            changed = true;
        }
        if(!StringUtils.equals(dto.getAnswer(), subQuestion.getAnswer())) {
            subQuestion.setAnswer(dto.getAnswer());
            changed = true;
            answerChangedQuestions.add(subQuestion.getNum());
        }

        if(!StringUtils.equals(dto.getOptions(), subQuestion.getHtmlOptions())) {
            // Both option JSON strings are parsed only to compare counts. A parse failure is
            // logged and leaves null, which CollectionUtils.size treats as 0. For example, old 4
            // options and new 5 options record the num.
            List<QuestionOptionDto> newOptions = null;
            try {
                newOptions = JacksonUtil.str2List(dto.getOptions(), QuestionOptionDto.class);
            } catch (IOException e) {
                log.error("parse json with error", e);
            }
            List<QuestionOptionDto> oldOptions = null;
            try {
                oldOptions = JacksonUtil.str2List(subQuestion.getHtmlOptions(), QuestionOptionDto.class);
            } catch (IOException e) {
                log.error("parse json with error", e);
            }
            // 选项数量有变化
            subQuestion.setHtmlOptions(dto.getOptions());
            changed = true;
            if(CollectionUtils.size(newOptions) != CollectionUtils.size(oldOptions)) {
                optionAddQuestions.add(subQuestion.getNum());
            }
        }
        if(!StringUtils.equals(dto.getExplanation(), subQuestion.getHtmlExplanation())) {
            subQuestion.setHtmlExplanation(dto.getExplanation());
            changed = true;
        }
        if(!StringUtils.equals(dto.getExplanationVideoUrl(), subQuestion.getExplanationVideo())) {
            subQuestion.setExplanationVideo(dto.getExplanationVideoUrl());
            changed = true;
        }
        // A moved item gets its new position as materialSeq, which also marks the row as changed.
        if(!Objects.equals(seq, subQuestion.getMaterialSeq())) {
            subQuestion.setMaterialSeq(seq);
            changed = true;
        }
        // 题目知识点
        Set<Long> newAcknowledgeIds = dto.getAcknowledgeNums()
                .stream()
                .map(knowledgeNum2Id::get)
                .collect(Collectors.toSet());
        // The message numbers items from 1, so the third item (seq 2) is reported as item 3.
        Preconditions.checkArgument(CollectionUtils.size(newAcknowledgeIds) > 0, "第" + (seq + 1) + "题，没有有效的知识点");

        Set<Long> oldAcknowledgeIds = Arrays.stream(subQuestion.getAcknowledgeIds().split(","))
                .map(Long::valueOf)
                .collect(Collectors.toSet());
        // Knowledge ids are compared as sets, so a reordered list does not count as a change.
        if(!CollectionUtils.isEqualCollection(newAcknowledgeIds, oldAcknowledgeIds)) {
            subQuestion.setAcknowledgeIds(StringUtils.join(newAcknowledgeIds, ","));
            changed = true;
        }
        // 题目默认难度更新
        if(!Objects.equals(dto.getDifficultyType(), subQuestion.getInitDifficulty())) {
            subQuestion.setInitDifficulty(dto.getDifficultyType());
            changed = true;
        }
        if(changed) {
            questionChanged = true;
            subQuestion.setFullText(esService.getFullText(null, Lists.newArrayList(dto)));
            subQuestion.setUpdateBy(userId);
            subQuestion.setUpdateTime(LocalDateTime.now());
            changedQuestions.add(subQuestion);
        }
        return questionChanged;
    }

    /**
     * Rounded mean of difficulty values, using Math.round, so halves round up. For example, [1, 2]
     * gives 1.5, which becomes 2. An empty list gives 0/0.0 = NaN, and Math.round(NaN) is 0.
     */
    @Override
    public Integer averageDifficultyType(List<Integer> difficultyTypeList) {
        Integer sum = 0;
        for (Integer integer : difficultyTypeList) {
            sum += integer;
        }
        
        double avg = sum * 1.0 / CollectionUtils.size(difficultyTypeList);
        // 四舍五入
        return (int) Math.round(avg);
    }

    /**
     * Mean of the values at the given scale with HALF_UP rounding. For example, [0.5, 0.6, 0.7] at
     * scale 2 gives 1.8/3 = 0.60. The list must not be empty, because dividing a BigDecimal by
     * zero throws ArithmeticException.
     */
    @Override
    public BigDecimal averageRage(List<BigDecimal> list, int scale) {
        BigDecimal sum = new BigDecimal(0);
        for (BigDecimal bigDecimal : list) {
            sum = sum.add(bigDecimal);
        }
        return sum.divide(new BigDecimal(list.size()), scale, RoundingMode.HALF_UP);
    }

    @Override
    public void deleteQuestion(QuestionNumReq req) {
        log.info("editQuestion with req={}", req);
        req.validate();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        Questions parentQuestion = questionsMapper.queryByNum(req.getNum());
        // 删除
        Preconditions.checkArgument(Objects.nonNull(parentQuestion), "不存在题目");

        // Disabling is keyed by parentId, so passing a child's num targets its whole parent group.
        questionsMapper.disableQuestion(parentQuestion.getParentId(), userId, new Date());
        List<Questions> questionsList = questionsMapper.queryByParentNums(Lists.newArrayList(req.getNum()));
        // 需要删除的关联关系
        List<Long> questionIds = Lists.newArrayList();

        List<QuestionEsModel> questionEsModels = Lists.newArrayList();
        for(Questions questions : questionsList) {
            questionIds.add(questions.getId());

            imageSearchService.delete(bizId, questions.getNum(), null);
            // Documents are built from the rows loaded after the disable call, with null knowledge
            // ids.
            questionEsModels.add(QuestionEsModel.convertFromQuestions(questions, null));
        }

        esService.questionBatchUpdate(bizId, questionEsModels);
        // 知识点题目索引置为无效
        List<KnowledgeQuestionEsModel> knowledgeQuestionEsModels = knowledgeQuestionEsService.queryByQuestionIds(bizId, questionIds);
        if(CollectionUtils.isNotEmpty(knowledgeQuestionEsModels)) {
            for (KnowledgeQuestionEsModel knowledgeQuestionEsModel : knowledgeQuestionEsModels) {
                knowledgeQuestionEsModel.setEnabled(0);
            }
            // Documents are written back with enabled 0 rather than removed from the index.
            knowledgeQuestionEsService.batchInsert(bizId, knowledgeQuestionEsModels);
        }

        if(CollectionUtils.isNotEmpty(questionIds)) {
            knowledgeStaticService.deleteByQuestionId(bizId, questionIds);
        }
    }

    /**
     * Lists questions in one of two modes. With an uploaded image it searches the image service,
     * resolves the distinct parent nums of the hits and returns their views in hit order.
     * Otherwise it builds an index query from knowledge, source, type, difficulty, text and
     * exclusion filters. In both modes it writes the counts back into the request's PageDto. The
     * bizId comes from the student login when stuDescQuery is set, and from the teacher login
     * otherwise.
     */
    @Override
    public List<QuestionView> list(QuestionListMultiFileReq req) {
        log.info("list with req={}", req);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        CurrentStudentInfo stuUserInfo = StudentLoginUtils.getCurrentStudent();
        Long bizId = -1L;
        if (StringUtils.isNotEmpty(req.getReq().getStuDescQuery())) {
            bizId = stuUserInfo.getBizId();
        } else {
            bizId = userInfo.getBizId();
        }
        req.validate();
        QuestionListQuery query = req.getReq();
        QuestionEsQuery questionEsQuery = new QuestionEsQuery();
        List<QuestionView> resultList;
        if(Objects.nonNull(req.getFile()) && !req.getFile().isEmpty()) {
            // Image search pages by offset. For example, pageNum 3 with pageSize 10 gives start
            // 20. Without a PageDto the first 10 hits are used.
            int start = 0;
            Integer pageSize = 10;
            if(Objects.nonNull(query.getPageDto())) {
                start = (query.getPageDto().getPageNum() - 1) * query.getPageDto().getPageSize();
                pageSize = query.getPageDto().getPageSize();
            }
            SearchImgResult imgResult;
            try (InputStream inputStream = req.getFile().getInputStream()) {
                imgResult = imageSearchService.searchByImage(bizId, inputStream, pageSize, start);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            log.info("imgResult={}", JacksonUtil.obj2Str(imgResult));
            if(Objects.nonNull(query.getPageDto()) && Objects.nonNull(imgResult)) {
                query.getPageDto().setCount(imgResult.getTotalSize());
            }
            if(Objects.isNull(imgResult) || CollectionUtils.isEmpty(imgResult.getList())) {
                return Lists.newArrayList();
            }
            // Several images of one group map to the same parent num. distinct keeps the first
            // occurrence, so groups stay in best-match order.
            List<String> questionNums = imgResult.getList().stream()
                    .map(ImgResult::getParentQuestionNum)
                    .distinct()
                    .collect(Collectors.toList());
            questionEsQuery.setQuestionsNums(questionNums);
            questionEsQuery.setEnabled(true);
            resultList = buildQuestionView(bizId, questionEsQuery);
            Map<String, QuestionView> questionNum2View = resultList.stream()
                    .collect(Collectors.toMap(QuestionView::getNum, Function.identity()));
            // The index returns views in its own order, so they are rearranged to follow
            // questionNums, the image match order.
            resultList = questionNums.stream().map(questionNum2View::get).collect(Collectors.toList());
        } else {
            Set<Long> knowledgeIdsParam = Sets.newHashSet();
            if(CollectionUtils.isNotEmpty(query.getAcknowledgeNums())) {
                Map<String, Long> knowledgeNum2Id = knowledgePointMapper.queryByNums(query.getAcknowledgeNums());
                // Each selected knowledge point is widened to all of its descendants. When none
                // are found the result is empty, with no index query.
                Set<Long> knowledgeNodeIds = knowledgeService.getPosterityIds(bizId, knowledgeNum2Id.values());
                if(CollectionUtils.isEmpty(knowledgeNodeIds)) {
                    return Lists.newArrayList();
                }
                knowledgeIdsParam.addAll(knowledgeNodeIds);
            }
            Set<Long> sourceExamIdsParam = Sets.newHashSet();
            boolean bothCondition = false;
            if(CollectionUtils.isNotEmpty(query.getSourceExamNums())) {
                List<QuestionSource> questionSources = questionSourceMapper.queryByNums(query.getSourceExamNums());
                sourceExamIdsParam = questionSources.stream().map(QuestionSource::getId).collect(Collectors.toSet());
                bothCondition = true;
            }
            // 根据题源类型搜索
            if(CollectionUtils.isNotEmpty(query.getSourceTypes())) {
                List<QuestionSource> questionSources = questionSourceMapper.selectList(new LambdaQueryWrapper<QuestionSource>()
                        .eq(QuestionSource::getBizId, bizId)
                        .eq(QuestionSource::getEnabled, 1)
                        .in(QuestionSource::getSourceType, query.getSourceTypes()));

                Set<Long> findQuestionSourceIds = questionSources.stream().map(QuestionSource::getId).collect(Collectors.toSet());
                // When both source nums and source types are given, only sources matching both are
                // kept. For example, nums {1, 2} and types {2, 3} give {2}, and an empty
                // intersection returns an empty list.
                if(bothCondition) {
                    sourceExamIdsParam = new HashSet<>(CollectionUtils.intersection(sourceExamIdsParam, findQuestionSourceIds));
                    if(CollectionUtils.isEmpty(sourceExamIdsParam)) {
                        return Lists.newArrayList();
                    }
                } else {
                    sourceExamIdsParam = findQuestionSourceIds;
                }
            }

            // 不需要的题目 通过题目搜索
            Set<String> excludeQuestionsNums = Sets.newHashSet();
            if(CollectionUtils.isNotEmpty(query.getExcludeQuestionsNums())) {
                // Excluded question nums are replaced by their parent nums, so excluding one child
                // removes its whole material group from the results.
                Set<String> excludeQuestionParentNums = collectParentNums(query.getExcludeQuestionsNums());
                if(CollectionUtils.isNotEmpty(excludeQuestionParentNums)) {
                    excludeQuestionsNums.addAll(excludeQuestionParentNums);
                }
            }
            // 通过不需要的试卷搜索
            List<String> excludeExamNums = Lists.newArrayList();
            // 不需要的试卷用途
            if(CollectionUtils.isNotEmpty(req.getReq().getExcludeUsageNums())) {
                // Excluded usages are widened to their descendant usages and turned into exam
                // nums. Together with the explicit exam nums, they are resolved to the questions
                // used in those exams, and then to their parent nums.
                Set<Long> allExcludeUsageIds = examUsageService.getPosterityIdsByNums(bizId, req.getReq().getExcludeUsageNums());
                List<String> excludeUsageExamNums = examMapper.queryNumByUsageIds(bizId, allExcludeUsageIds);
                if(CollectionUtils.isNotEmpty(excludeUsageExamNums)) {
                    excludeExamNums.addAll(excludeUsageExamNums);
                }
            }
            if(CollectionUtils.isNotEmpty(req.getReq().getExcludeExamNums())) {
                excludeExamNums.addAll(req.getReq().getExcludeExamNums());
            }
            if(CollectionUtils.isNotEmpty(excludeExamNums)) {
                excludeExamNums = excludeExamNums.stream().distinct().collect(Collectors.toList());
                List<Long> examIds = examService.queryByNums(excludeExamNums)
                        .stream()
                        .map(Exam::getId)
                        .collect(Collectors.toList());

                List<String> excludeExamQuestionNums = examQuestionsRelService.queryQuestionNumByExamIds(examIds);
                Set<String> excludeQuestionParentNums = collectParentNums(excludeExamQuestionNums);
                if(CollectionUtils.isNotEmpty(excludeQuestionParentNums)) {
                    excludeQuestionsNums.addAll(excludeQuestionParentNums);
                }
            }

            questionEsQuery.setPageDto(query.getPageDto());
            questionEsQuery.setNum(query.getNum());
            questionEsQuery.setStuDescQuery(query.getStuDescQuery());
            questionEsQuery.setDescriptionQuery(query.getDescriptionQuery());
            questionEsQuery.setQuestionsTypes(query.getQuestionsTypes());
            questionEsQuery.setDifficultyQuerys(query.getDifficultyQuerys());
            questionEsQuery.setExcludeQuestionsNums(excludeQuestionsNums);
            questionEsQuery.setAcknowledgeIds(knowledgeIdsParam);
            questionEsQuery.setSourceExamIds(sourceExamIdsParam);
            questionEsQuery.setEnabled(true);
            questionEsQuery.setSort(query.getSort());

            resultList = buildQuestionView(bizId, questionEsQuery);
        }
        // Overrides the count set in buildQuestionView with the size of the returned list.
        if(Objects.nonNull(query.getPageDto())) {
            query.getPageDto().setCurPageCount(CollectionUtils.size(resultList));
        }
        return resultList;
    }

    /**
     * Resolves nums to parent nums in chunks of 50 per mapper call. For example, 120 nums take
     * three calls of 50, 50 and 20. The result is the set of parent nums found.
     */
    private Set<String> collectParentNums(List<String> excludeExamQuestionNums) {
        Set<String> excludeQuestionParentNums = Sets.newHashSet();
        for (List<String> list : Lists.partition(excludeExamQuestionNums, 50)) {
            Map<String, String> num2ParentNum = questionsMapper.queryNum2ParentNumByNums(list);
            if(MapUtils.isNotEmpty(num2ParentNum)) {
                excludeQuestionParentNums.addAll(num2ParentNum.values());
            }
        }
        return excludeQuestionParentNums;
    }

    /**
     * Runs the index query and copies the total and page sizes into the query's PageDto when one
     * is present. An empty page returns an empty list. Otherwise it turns hits into views, showing
     * full material groups only when examMode is set.
     */
    @Override
    public List<QuestionView> buildQuestionView(Long bizId, QuestionEsQuery questionEsQuery) {
        QuestionEsQueryResult questionEsQueryResult = esService.questionListQuery(bizId, questionEsQuery);
        if(Objects.nonNull(questionEsQuery.getPageDto())) {
            questionEsQuery.getPageDto().setCount(questionEsQueryResult.getTotalSize());
            questionEsQuery.getPageDto().setCurPageCount(CollectionUtils.size(questionEsQueryResult.getList()));
        }
        if(CollectionUtils.isEmpty(questionEsQueryResult.getList())) {
            return Lists.newArrayList();
        }
        return collectQuestionView(bizId, questionEsQueryResult, questionEsQuery.isExamMode());
    }

    private static final Set<Integer> MATERIAL_TYPES = Sets.newHashSet(QuestionType.MATERIAL.getType(),
            QuestionType.MATERIAL_SINGLE.getType());

    /**
     * Loads everything the views need in batches before the per-hit loop: material groups,
     * sources, database rows, knowledge points, creator names, difficulty ranges and exam usage
     * counts. The loop itself only does map lookups.
     */
    private List<QuestionView> collectQuestionView(Long bizId, QuestionEsQueryResult questionEsQueryResult, boolean examMode) {
        // 查询基础数据
        Set<Long> materialParentIds = questionEsQueryResult.getList().stream()
                .filter(model -> MATERIAL_TYPES.contains(model.getType()))
                .map(QuestionEsModel::getParentId)
                .collect(Collectors.toSet());

        // Group members are loaded for every material hit, so a sub-question hit can show its
        // parent's material and a material hit can list its children.
        List<Questions> materialQuestionList = questionsMapper.queryByParentIds(materialParentIds);
        List<QuestionEsModel> materialQuestionEsModelList = esService.queryByParentIds(bizId, materialParentIds);
        // In this index list the MATERIAL document is keyed by parentId, which for a parent is its
        // own id. This lets children find their parent by their own parentId.
        Map<Long, QuestionEsModel> parentId2Model = materialQuestionEsModelList.stream()
                .filter(model -> Objects.equals(model.getType(), QuestionType.MATERIAL.getType()))
                .collect(Collectors.toMap(QuestionEsModel::getParentId, Function.identity()));

        Map<Long, List<QuestionEsModel>> parentId2List = materialQuestionEsModelList.stream()
                .filter(model -> Objects.equals(model.getType(), QuestionType.MATERIAL_SINGLE.getType()))
                .collect(Collectors.groupingBy(QuestionEsModel::getParentId));

        Set<Long> sourceExamIdsSet = questionEsQueryResult.getList().stream()
                .map(QuestionEsModel::getSourceExamId)
                .collect(Collectors.toSet());
        Map<Long, QuestionSource> sourceExamId2Item = questionSourceMapper.selectBatchIds(sourceExamIdsSet).stream()
                .collect(Collectors.toMap(QuestionSource::getId, sourceItem->sourceItem));


        // 查询用到的所有题目id
        Set<Long> questionsIds = questionEsQueryResult.getList().stream()
                .map(QuestionEsModel::getId)
                .collect(Collectors.toSet());
        // Database rows of whole material groups are added, so relations and exam usage are loaded
        // for children that were not hits themselves.
        Set<Long> materialQuestionIds = materialQuestionList.stream()
                .map(Questions::getId).collect(Collectors.toSet());
        if(CollectionUtils.isNotEmpty(materialQuestionIds)) {
            questionsIds.addAll(materialQuestionIds);
        }
        List<Questions> questions = questionsMapper.queryQusListByIds(questionsIds);
        Map<Long, Questions> questionsMap = questions.stream().collect(Collectors.toMap(Questions::getId, question->question));

        // 根据所有题id查询关联的知识点id
        Set<Long> knowledgeIds = questionKnowledgeRelMapper.queryIdByQuestionIds(questionsIds);
        Map<Long, KnowledgePoint> knowledgeId2Entity = knowledgePointMapper.selectBatchIds(knowledgeIds)
                .stream()
                .collect(Collectors.toMap(KnowledgePoint::getId, knowledgePoint->knowledgePoint));

        // 查询创建人
        List<Long> createUserIds = questionEsQueryResult.getList().stream()
                .map(QuestionEsModel::getCreateBy)
                .distinct()
                .collect(Collectors.toList());
        Map<Long, String> createUserId2Name = userMapper.queryUserNamesBy(bizId, createUserIds);

        // 查询难度等级
        List<RangeDto> rangeDtoList = difficultyService.listRange(bizId);
        Integer leastAnswerCount = difficultyService.getLatestAnswerCount(bizId);
        // 查询被用于组卷的次数
        Map<Long, Integer> questionId2Count = examQuestionsRelService.queryCountGroupByQuestionIds(questionsIds);

        // 收集返回数据
        List<QuestionView> resultList = Lists.newArrayList();
        for(QuestionEsModel esModel : questionEsQueryResult.getList()) {
            QuestionView view = new QuestionView();
            view.setType(esModel.getType());
            view.setAnswerTimes(esModel.getFinishCount());
            view.setCreatorName(createUserId2Name.getOrDefault(esModel.getCreateBy(), ""));
            // Questions never answered show "--". Otherwise the stored difficulty holds the
            // correct rate, which is shown as a percentage with two decimals. For example, 0.8567
            // becomes "85.67%".
            if(Objects.equals(esModel.getFinishCount(), 0)) {
                view.setAccuracy("--");
            } else if(questionsMap.containsKey(esModel.getId())) {
                Questions qs = questionsMap.get(esModel.getId());
                if (qs!=null){
                    // 正确率转换为百分比
                    String accuracy = BigDecimal.valueOf(qs.getDifficulty().doubleValue() * 100.0).setScale(2, RoundingMode.HALF_UP)
                            .toString() + "%";
                    view.setAccuracy(accuracy);
                }

            }
            view.setNum(esModel.getNum());

            List<QuestionItem> questionItemList = Lists.newArrayList();

                // SINGLE hits produce one item. MATERIAL hits produce either the full group or a
                // single-item view, and MATERIAL_SINGLE hits produce a single item plus the parent
                // material.
                switch (QuestionType.getByType(esModel.getType())) {
                    case SINGLE: // 单选题
                        QuestionItem item = new QuestionItem();
                        item.setDescription(esModel.getHtmlDescription());
                        item.setAnswer(esModel.getAnswer());
                        item.setOptions(esModel.getHtmlOption());
                        item.setOptionsJsonStr(adaptOptionStr(esModel.getHtmlOption()));
                        item.setNum(esModel.getNum());
                        item.setExplanation(esModel.getHtmlExplanation());
                        item.setExplanationJsonStr(HtmlToJson.parse(esModel.getHtmlExplanation()));
                        item.setDescriptionJsonStr(HtmlToJson.parse(esModel.getHtmlDescription()));
                        item.setExplanationVideoUrl(esModel.getExplanationVideo());
                        List<String> knowledgeNameList = Lists.newArrayList();
                        List<String> knowledgeNumList = Lists.newArrayList();
                        // Knowledge ids without a loaded knowledge point are skipped, so names and
                        // nums stay aligned pairwise.
                        for (Long knowledgeId : esModel.getAcknowledgeIds()) {
                            KnowledgePoint knowledgePoint = knowledgeId2Entity.get(knowledgeId);
                            if(Objects.nonNull(knowledgePoint)) {
                                knowledgeNameList.add(knowledgePoint.getName());
                                knowledgeNumList.add(knowledgePoint.getNum());
                            }
                        }
                        item.setAcknowledges(knowledgeNameList);
                        item.setAcknowledgeNums(knowledgeNumList);
                        // 获取难度等级
                        BigDecimal difficulty = esModel.getDifficulty();
                        DifficultyType difficultyType = getDifficultyType(rangeDtoList, leastAnswerCount, esModel, difficulty);
                        item.setDifficultyText(difficultyType.getDesc());
                        item.setDifficultyType(difficultyType.getValue());

                        questionItemList.add(item);

                        view.setInExamTimes(questionId2Count.getOrDefault(esModel.getId(), 0));
                        view.setAcknowledges(knowledgeNameList);
                        view.setAcknowledgeNums(knowledgeNumList);
                        view.setDifficultyText(difficultyType.getDesc());
                        view.setDifficultyType(difficultyType.getValue());
                        break;
                    case MATERIAL: // 材料题
                        // In exam mode the view carries the material, the parent's knowledge and
                        // difficulty, and every child sorted by materialSeq.
                        if(examMode) {
                            List<QuestionEsModel> subQuestions = parentId2List.get(esModel.getId());
                            view.setMaterial(esModel.getHtmlMaterial());
                            view.setMaterialJsonStr(HtmlToJson.parse(esModel.getHtmlMaterial()));

                            List<String> materialKnowledgeNames = Lists.newArrayList();
                            List<String> materialKnowledgeNums = Lists.newArrayList();
                            for (Long knowledgeId : esModel.getAcknowledgeIds()) {
                                KnowledgePoint knowledgePoint = knowledgeId2Entity.get(knowledgeId);
                                if(Objects.nonNull(knowledgePoint)) {
                                    materialKnowledgeNames.add(knowledgePoint.getName());
                                    materialKnowledgeNums.add(knowledgePoint.getNum());
                                }
                            }
                            view.setAcknowledges(materialKnowledgeNames);
                            view.setAcknowledgeNums(materialKnowledgeNums);

                            DifficultyType materialDifficultyType = getDifficultyType(rangeDtoList, leastAnswerCount, esModel, esModel.getDifficulty());
                            view.setDifficultyText(materialDifficultyType.getDesc());
                            view.setDifficultyType(materialDifficultyType.getValue());

                            List<QuestionItem> questionItems = subQuestions.stream()
                                    .sorted(Comparator.comparingInt(QuestionEsModel::getMaterialSeq))
                                    .map(subQuestion -> {
                                        QuestionItem subItem = new QuestionItem();
                                        subItem.setAnswer(subQuestion.getAnswer());
                                        subItem.setDescription(subQuestion.getHtmlDescription());
                                        subItem.setNum(subQuestion.getNum());
                                        subItem.setOptions(subQuestion.getHtmlOption());
                                        subItem.setOptionsJsonStr(adaptOptionStr(subQuestion.getHtmlOption()));
                                        subItem.setExplanationVideoUrl(subQuestion.getExplanationVideo());
                                        subItem.setExplanation(subQuestion.getHtmlExplanation());
                                        subItem.setExplanationJsonStr(HtmlToJson.parse(subQuestion.getHtmlExplanation()));
                                        subItem.setDescriptionJsonStr(HtmlToJson.parse(subQuestion.getHtmlDescription()));
                                        // 关联知识点
                                        List<String> subKnowledgeNames = Lists.newArrayList();
                                        List<String> subKnowledgeNums = Lists.newArrayList();
                                        List<Long> questionKnowledgeIds = subQuestion.getAcknowledgeIds();
                                        for (Long subKnowledgeId : questionKnowledgeIds) {
                                            KnowledgePoint subKnowledgePoint = knowledgeId2Entity.get(subKnowledgeId);
                                            if (Objects.nonNull(subKnowledgePoint)) {
                                                subKnowledgeNames.add(subKnowledgePoint.getName());
                                                subKnowledgeNums.add(subKnowledgePoint.getNum());
                                            }
                                        }
                                        subItem.setAcknowledges(subKnowledgeNames);
                                        subItem.setAcknowledgeNums(subKnowledgeNums);
                                        // 难度等级
                                        DifficultyType subDifficultyType = getDifficultyType(rangeDtoList, leastAnswerCount, subQuestion, subQuestion.getDifficulty());
                                        subItem.setDifficultyText(subDifficultyType.getDesc());
                                        subItem.setDifficultyType(subDifficultyType.getValue());
                                        return subItem;
                                    }).collect(Collectors.toList());
                            if(CollectionUtils.isNotEmpty(questionItems)) {
                                questionItemList.addAll(questionItems);
                            }
                            // Exam usage is read for the first child in the order returned by the
                            // index, which is not the sorted order used above.
                            Integer inExamTimes = questionId2Count.getOrDefault(subQuestions.get(0).getId(), 0);
                            view.setInExamTimes(inExamTimes);
                        } else {
                            // Outside exam mode a material hit goes through the same single-item
                            // path as a child, using the material document's own fields.
                            buildSubQuestionView(parentId2Model, knowledgeId2Entity, rangeDtoList, leastAnswerCount, questionId2Count, esModel, view, questionItemList);
                        }
                        break;
                    case MATERIAL_SINGLE: // 材料题小题
                        buildSubQuestionView(parentId2Model, knowledgeId2Entity, rangeDtoList, leastAnswerCount, questionId2Count, esModel, view, questionItemList);
                        break;
                    default:
                        break;
                }
            view.setQuestions(questionItemList);
            // 题源
            QuestionSource questionSource = sourceExamId2Item.get(esModel.getSourceExamId());
            view.setSourceType(questionSource.getSourceType()); // 题源类型
            view.setSourceTypeDesc(SourceTypeEnum.get(questionSource.getSourceType()).getDesc()); // 题源描述
            view.setSourceExamName(questionSource.getSourceName()); // 题源名称
            view.setSourceExamNum(questionSource.getNum()); // 题源编号
            view.setUpdateTime(esModel.getUpdateTime());
            resultList.add(view);
        }

        return resultList;
    }

    /**
     * Fills a view with the parent material, taken from the MATERIAL document of esModel's
     * parentId, and one item built from esModel. The item's difficulty and knowledge lists are
     * also copied to the view level, as is its exam usage count.
     */
    private void buildSubQuestionView(Map<Long, QuestionEsModel> parentId2Model, Map<Long, KnowledgePoint> knowledgeId2Entity,
                                      List<RangeDto> rangeDtoList, Integer leastAnswerCount, Map<Long, Integer> questionId2Count,
                                      QuestionEsModel esModel, QuestionView view, List<QuestionItem> questionItemList) {
        QuestionEsModel parentQuestions = parentId2Model.get(esModel.getParentId());
        view.setMaterial(parentQuestions.getHtmlMaterial());
        view.setMaterialJsonStr(HtmlToJson.parse(parentQuestions.getHtmlMaterial()));

        QuestionItem item = new QuestionItem();
        item.setAnswer(esModel.getAnswer());
        item.setDescription(esModel.getHtmlDescription());
        item.setNum(esModel.getNum());
        item.setOptions(esModel.getHtmlOption());
        item.setOptionsJsonStr(adaptOptionStr(esModel.getHtmlOption()));
        item.setExplanationVideoUrl(esModel.getExplanationVideo());
        item.setExplanation(esModel.getHtmlExplanation());
        item.setExplanationJsonStr(HtmlToJson.parse(esModel.getHtmlExplanation()));
        item.setDescriptionJsonStr(HtmlToJson.parse(esModel.getHtmlDescription()));

        BigDecimal difficultyItem = esModel.getDifficulty();
        DifficultyType difficultyType = getDifficultyType(rangeDtoList, leastAnswerCount, esModel, difficultyItem);
        item.setDifficultyText(difficultyType.getDesc());
        item.setDifficultyType(difficultyType.getValue());

        List<String> knowledgeNames = Lists.newArrayList();
        List<String> knowledgeNums = Lists.newArrayList();
        for (Long knowledgeId : esModel.getAcknowledgeIds()) {
            KnowledgePoint knowledgePoint = knowledgeId2Entity.get(knowledgeId);
            if (Objects.nonNull(knowledgePoint)) {
                knowledgeNames.add(knowledgePoint.getName());
                knowledgeNums.add(knowledgePoint.getNum());
            }
        }
        item.setAcknowledges(knowledgeNames);
        item.setAcknowledgeNums(knowledgeNums);
        questionItemList.add(item);

        view.setInExamTimes(questionId2Count.getOrDefault(esModel.getId(), 0));
        view.setDifficultyText(difficultyType.getDesc());
        view.setDifficultyType(difficultyType.getValue());
        view.setAcknowledges(knowledgeNames);
        view.setAcknowledgeNums(knowledgeNums);
    }

    /**
     * Replaces each option label's HTML with the HtmlToJson form and re-serialises the list. If
     * the string cannot be parsed or holds no options, the original string is returned unchanged.
     */
    private String adaptOptionStr(String optionStr) {
        List<QuestionOptionDto> optionList = null;
        try {
            optionList = JacksonUtil.str2List(optionStr, QuestionOptionDto.class);
        } catch (IOException e) {
            log.error("parse json with error", e);
        }
        if(CollectionUtils.isNotEmpty(optionList)) {
            for (QuestionOptionDto dto : optionList) {
                dto.setLabel(HtmlToJson.parse(dto.getLabel()));
            }
            return JacksonUtil.obj2Str(optionList);
        }
        return optionStr;
    }

    /**
     * Difficulty comes from the answered correct rate once a question has at least
     * leastAnswerCount answers, and from its initial difficulty before that. The rate is scaled by
     * 100 and matched against the configured ranges; the first range whose left and right bounds
     * both hold wins. For example, rate 0.72 becomes 72, which falls in [60, 80). Bound symbols
     * other than the two handled on each side never match. The result is null when no range
     * matches.
     */
    private DifficultyType getDifficultyType(List<RangeDto> rangeDtoList, Integer leastAnswerCount, QuestionEsModel esModel, BigDecimal difficulty) {
        // 答题次数达到系统设置值时按正确率取难度等级,否则取初始难度
        // 答题正确率乘以100 然后取范围
        difficulty = difficulty.multiply(new BigDecimal(100));
        DifficultyType difficultyType = null;
        if(esModel.getFinishCount() >= leastAnswerCount) {
            for (RangeDto rangeDto : rangeDtoList) {
                boolean leftInRange = false;
                switch (rangeDto.getLeftSymbol()) {
                    case GREATER_THEN:
                        if(difficulty.compareTo(rangeDto.getLeft()) > 0) {
                            leftInRange = true;
                        }
                        break;
                    case GREATER_THEN_EQUAL:
                        if(difficulty.compareTo(rangeDto.getLeft()) >= 0) {
                            leftInRange = true;
                        }
                        break;
                    default:
                        break;
                }
                if(!leftInRange) {
                    continue;
                }
                boolean rightInRange = false;
                switch (rangeDto.getRightSymbol()) {
                    case LESS_THEN:
                        if(difficulty.compareTo(rangeDto.getRight()) < 0) {
                            rightInRange = true;
                        }
                        break;
                    case LESS_THEN_EQUAL:
                        if(difficulty.compareTo(rangeDto.getRight()) <= 0) {
                            rightInRange = true;
                        }
                        break;
                    default:
                        break;
                }
                if(rightInRange) {
                    difficultyType = DifficultyType.getByValue(rangeDto.getDifficultyType());
                    return difficultyType;
                }
            }
        } else {
            difficultyType = DifficultyType.getByValue(esModel.getInitDifficulty());
        }

        return difficultyType;
    }

    /**
     * Looks up one question by num in exam mode, so a material question comes back with all its
     * children. The result is the first view, or null when the index finds nothing.
     */
    @Override
    public QuestionView detail(QuestionNumReq req) {
        log.info("questionDetail req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        QuestionEsQuery questionEsQuery = new QuestionEsQuery();
        questionEsQuery.setQuestionsNums(Lists.newArrayList(req.getNum()));
        questionEsQuery.setExamMode(true);
        List<QuestionView> questionViewList = buildQuestionView(bizId, questionEsQuery);
        if(CollectionUtils.isNotEmpty(questionViewList)) {
            return questionViewList.get(0);
        }
        return null;
    }

    /**
     * Applies a batch of answers to the counters. Each answer counts as right or wrong for its
     * question, in both the database and the index. Then the material parents of those questions
     * are recalculated from their children. A question answered several times appears once per
     * answer in the lists.
     */
    @Override
    public void updateStatistic(Long bizId, Collection<AnswerEsModel> answerList) {
        if(CollectionUtils.isEmpty(answerList)) {
            return;
        }
        List<Long> rightQuestionsIds = Lists.newArrayList();
        List<Long> wrongQuestionsIds = Lists.newArrayList();
        List<Long> ids = Lists.newArrayList();
        for (AnswerEsModel answer : answerList) {
            ids.add(answer.getQuestionId());
            if(Objects.equals(answer.getAnswerIsRight(), 1)) {
                rightQuestionsIds.add(answer.getQuestionId());
            } else {
                wrongQuestionsIds.add(answer.getQuestionId());
            }
        }
        log.info("updateStatistic rightQuestionsIds: {}, wrongQuestionsIds: {}", rightQuestionsIds, wrongQuestionsIds);
        if(CollectionUtils.isNotEmpty(rightQuestionsIds)) {
            questionsMapper.updateByRightId(rightQuestionsIds);
            esService.updateByRightIds(bizId, rightQuestionsIds);
        }
        if(CollectionUtils.isNotEmpty(wrongQuestionsIds)) {
            questionsMapper.updateByWrongId(wrongQuestionsIds);
            esService.updateByWrongIds(bizId, wrongQuestionsIds);
        }

        List<Long> allQuestionIds = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(rightQuestionsIds)) {
            allQuestionIds.addAll(rightQuestionsIds);
        }
        if(CollectionUtils.isNotEmpty(wrongQuestionsIds)) {
            allQuestionIds.addAll(wrongQuestionsIds);
        }
        // 收集material字段
        updateMaterialStatisticFields(bizId, allQuestionIds);
    }

    /**
     * Recomputes the counts of each material parent from its children after answers change.
     * finishCount and wrongCount are the children's sums, and difficulty is the correct rate 1 -
     * wrong/finish. For example, children with finish 12+8 and wrong 3+2 give 20, 5 and 0.75.
     * Parents are written to the database and to the index.
     */
    @Override
    public void updateMaterialStatisticFields(Long bizId, List<Long> ids) {
        if(CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Maps the answered question ids to the material parents they belong to.
        List<Long> parentIds = questionsMapper.queryMaterialParentIdsByIds(ids);
        if(CollectionUtils.isEmpty(parentIds)) {
            return;
        }
        List<Questions> allQuestionsInDb = questionsMapper.queryStatisticFieldByParentIds(parentIds);
        Map<Long, Questions> parentId2Entity = allQuestionsInDb.stream()
                .filter(question -> Objects.equals(QuestionType.MATERIAL.getType(), question.getType()))
                .collect(Collectors.toMap(Questions::getId, Function.identity()));

        Map<Long, List<Questions>> parentId2List = allQuestionsInDb.stream()
                .filter(question-> Objects.equals(QuestionType.MATERIAL_SINGLE.getType(), question.getType()))
                .collect(Collectors.groupingBy(Questions::getParentId));

        parentId2List.forEach((parentId, subQuestions) -> {
            Questions materialQuestion = parentId2Entity.get(parentId);
            int wrongCount = 0;
            int allCount = 0;
            // 收集子问题答错次数
            for (Questions subQuestion : subQuestions) {
                allCount += subQuestion.getFinishCount();
                wrongCount += subQuestion.getWrongCount();
            }
            double rate = (1.0 - wrongCount * 1.0 / allCount);
            BigDecimal rightRate = new BigDecimal(rate);
            materialQuestion.setDifficulty(rightRate);
            materialQuestion.setWrongCount(wrongCount);
            materialQuestion.setFinishCount(allCount);
        });
        if(CollectionUtils.isNotEmpty(parentId2Entity.values())) {
            questionsMapper.updateStatistic(Lists.newArrayList(parentId2Entity.values()));

            List<QuestionEsModel> esModels = parentId2Entity.values().stream()
                    .map(question -> QuestionEsModel.convertFromQuestions(question, null))
                    .collect(Collectors.toList());
            esService.questionBatchUpdate(bizId, esModels);
        }
        log.info("updateMaterialStatisticFields parentIds={}", parentId2Entity.values());
    }

    /**
     * Finds the first run of digits directly followed by a dot, without taking the dot. For
     * example, "12. Which…" gives "12".
     */
    private static final Pattern questionStart = Pattern.compile("\\d+(?=\\.)");

    /**
     * Imports questions from two uploaded documents. list[0] is the questions file and list[1] is
     * the answers file, so at least two files are required. Both are saved to a temp folder,
     * converted by the external services and deleted. They are then validated, with every problem
     * reported in one exception, and paired by number. Consecutive questions sharing a public stem
     * become one material group. Each group is saved unless it is similar enough to an existing
     * question, in which case it is queued in an import task for the user to decide. Groups saved
     * before a later failure stay saved.
     */
    @Override
    public QuestionsImportResp importQuestions(List<MultipartFile> list, String sourceExamNum, Integer initDifficulty, Double minSimilarity) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("importQuestions with fileSize={}, bizId={}, userId={}",
                CollectionUtils.size(list), userInfo.getBizId(), userInfo.getId());

        Long bizId = userInfo.getBizId();

        Preconditions.checkArgument(StringUtils.isNotBlank(sourceExamNum),
                "sourceExamNum is null or empty");
        Preconditions.checkArgument(Objects.nonNull(initDifficulty)
                && DifficultyType.getByValue(initDifficulty) != null, "initDifficulty不能为空");

        MultipartFile questionMultipartFile = list.get(0);
        MultipartFile answerMultipartFile = list.get(1);

        long timestamp = System.currentTimeMillis();
        // The folder is named after the current time in milliseconds under java.io.tmpdir. mkdir
        // creates only that last level.
        String parentDir = System.getProperty("java.io.tmpdir") + File.separator + timestamp + File.separator;
        File parentFileDir = new File(parentDir);
        if(!parentFileDir.exists()) {
            parentFileDir.mkdir();
        }
        // 保存题目文件
        String questionFilePath;
        File questionFile;
        try {
            // Client file names go through resolveUploadFile, so a name with directory parts
            // cannot place the file outside the temp folder.
            questionFile = resolveUploadFile(parentFileDir, questionMultipartFile.getOriginalFilename());
            questionFilePath = questionFile.getPath();
            log.info("questionFilePath={}", questionFilePath);
            questionMultipartFile.transferTo(questionFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // 保存解析文件
        String answerFilePath;
        File explanationFile;
        try {
            explanationFile = resolveUploadFile(parentFileDir, answerMultipartFile.getOriginalFilename());
            answerFilePath = explanationFile.getPath();
            log.info("answerFilePath={}", answerFilePath);
            answerMultipartFile.transferTo(explanationFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        QuestionsImportResp questionsImportResp = new QuestionsImportResp();
        // 解析题目文件和答案解析文件
        DocConvertBaseDto<DocQuestionDto> questionImportResult = postConvertQuestionsService(questionFilePath);
        DocConvertBaseDto<DocAnswerDto> answerImportResult = postConvertAnswerService(answerFilePath);

        // 解析完成后删除本地文件
        try {
            questionFile.delete();
            explanationFile.delete();
            parentFileDir.delete();
        } catch (Exception e) {
            log.error("delete file fail", e);
        }

        List<DocQuestionDto> docQuestionDtos = questionImportResult.getData();
        List<DocAnswerDto> docAnswerDtos = answerImportResult.getData();
        if(CollectionUtils.isEmpty(docQuestionDtos)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "文件未解析出题目，请确认是否有题目以及题目格式是否正确");
        }
        if(CollectionUtils.isEmpty(docAnswerDtos)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "文件未解析出答案解析，请确认答案解析格式是否正确");
        }

        Map<String, List<Integer>> reasonStr2Seqs = Maps.newHashMap();

        // 题目
        AtomicReference<String> latestMaterial = new AtomicReference<>();
        AtomicInteger parentSeq = new AtomicInteger();
        Map<Integer, Integer> seq2ParentSeq = Maps.newHashMap();
        AtomicInteger questionCounter = new AtomicInteger();

        // For each question: parse its number, track its material group, and normalise its
        // options. Problems are recorded in reasonStr2Seqs rather than thrown, so the user sees
        // them all at once.
        docQuestionDtos.forEach(docQuestion->{
            questionCounter.incrementAndGet();
            // 解析题号
            String desc = docQuestion.getStem();
            Matcher seqMatcher = questionStart.matcher(desc);
            if(seqMatcher.find()) {
                String seqStr = seqMatcher.group();
                docQuestion.setSeq(Integer.valueOf(seqStr));

                // Consecutive questions with the same public stem share the number of the first
                // one as group key. For example, 3, 4 and 5 with stem S give {3→3, 4→3, 5→3}. A
                // question without a stem resets the run, so a later stem starts a new group.
                if(StringUtils.isNotBlank(docQuestion.getPublicstem())) {
                    if(!StringUtils.equals(latestMaterial.get(), docQuestion.getPublicstem())) {
                        latestMaterial.set(docQuestion.getPublicstem());
                        parentSeq.set(docQuestion.getSeq());
                    }
                    seq2ParentSeq.put(docQuestion.getSeq(), parentSeq.get());
                } else {
                    latestMaterial.set(null);
                    parentSeq.set(0);
                }
                List<String> options = Lists.newArrayList();
                for (int optionIndex = 0; optionIndex < docQuestion.getOption().size(); optionIndex++) {
                    String originOption = docQuestion.getOption().get(optionIndex).trim();
                    // 选项不可以剩下空的
                    if(StringUtils.isBlank(originOption)) {
                        collectErrorInfo(reasonStr2Seqs, "题目选项不能为空,题号为:", docQuestion.getSeq());
                        continue;
                    }
                    // 选项必须是A..B..C... 此格式
                    if(!originOption.matches("^[A-Z]\\..*")) {
                        collectErrorInfo(reasonStr2Seqs, "题目选项格式不正确,题号为:", docQuestion.getSeq());
                        continue;
                    }
                    String option = originOption.replaceFirst("[A-Z]\\.\\s?", "").replaceAll("\\n", "<br/>");

                    options.add(option);
                }
                docQuestion.setOption(options);
            } else {
                log.warn("未匹配到序号, stem={}", docQuestion.getStem());
                // A question without a number is reported by its 1-based position in the converted
                // list, because there is no parsed number to show.
                collectErrorInfo(reasonStr2Seqs, "未匹配到序号,请检查格式,序号为:", questionCounter.get());
            }
        });

        // 解析
        AtomicInteger answerCounter = new AtomicInteger(0);
        docAnswerDtos.forEach(docAnswer->{
            // 解析题号
            Matcher seqMatcher = questionStart.matcher(docAnswer.getAnswer());
            // The counter goes up before any check, so the first answer is reported as 1. Answer
            // errors give the position in the answer list, not the parsed number.
            answerCounter.getAndIncrement();
            if(seqMatcher.find()) {
                String seqStr = seqMatcher.group();
                docAnswer.setSeq(Integer.valueOf(seqStr));
                // 去掉其中无用的
                docAnswer.setAnswer(docAnswer.getAnswer().replaceAll("\\d+\\.\\s*?【答案】\\s*?", ""));
                if(StringUtils.isBlank(docAnswer.getAnswer())) {
                    collectErrorInfo(reasonStr2Seqs, "未设置正确答案,请检查, 题目序号为:", answerCounter.get());
                }

                if(StringUtils.isBlank(docAnswer.getAnaly())) {
                    collectErrorInfo(reasonStr2Seqs, "未设置解析,请检查, 题目序号为:", answerCounter.get());
                }
                // 校验知识点是否存在
                // 知识点树知识点 ； 分割
                List<Long> answerKnowledgeIds = Lists.newArrayList();
                // Several knowledge paths are separated by an ASCII or full-width semicolon. Each
                // path lists names from root to leaf joined by an ASCII or full-width hyphen, for
                // example "Math-Algebra;Math-Geometry". Each path must resolve to one node of the
                // knowledge tree.
                String[] knowledgeFullNames = docAnswer.getKnowage().split(";|；");
                for(String fullName : knowledgeFullNames) {
                    String[] knowledgeNames = fullName.trim().split("－|-");
                    Node node = knowledgeService.queryNodeByFullNames(bizId, knowledgeNames);
                    if(node != null) {
                        answerKnowledgeIds.add(Long.valueOf(node.getId()));
                    } else {
                        collectErrorInfo(reasonStr2Seqs, "知识点不存在, 题目序号为:", answerCounter.get());
                    }
                }
                if(CollectionUtils.isEmpty(answerKnowledgeIds)) {
                    collectErrorInfo(reasonStr2Seqs, "未设置知识点,请检查, 题目序号为", answerCounter.get());
                }
                docAnswer.setKnowledgeIds(answerKnowledgeIds);
            } else {
                log.info("答案未匹配到序号, answer={}", docAnswer.getAnswer());
                collectErrorInfo(reasonStr2Seqs, "答案未匹配到序号,请检查格式, 题目序号为:", answerCounter.get());
            }
        });

        if(MapUtils.isNotEmpty(reasonStr2Seqs)) {
            StringBuilder stringBuilder = new StringBuilder();
            // Each message is emitted once, followed by its distinct numbers as JSON, for example
            // a message followed by [3,7].
            reasonStr2Seqs.forEach((reason, seqs) -> {
                seqs = seqs.stream().distinct().collect(Collectors.toList());
                stringBuilder.append(reason)
                        .append(JacksonUtil.obj2Str(seqs))
                        .append("\n");
            });
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, stringBuilder.toString());
        }

        Set<Long> knowledgeIds = docAnswerDtos.stream()
                .map(DocAnswerDto::getKnowledgeIds)
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Maps every resolved knowledge id to its num, because QuestionItemDto carries knowledge
        // nums, as addQuestion expects.
        Map<Long, String> knowledgeId2Num = knowledgeService.queryByIds(knowledgeIds).stream()
                .collect(Collectors.toMap(KnowledgePoint::getId, KnowledgePoint::getNum));

        // 按序号对应题目和答案
        Map<Integer, DocQuestionDto> seq2QuestionDto = Maps.newHashMap();
        Map<Integer, DocAnswerDto> seq2AnswerDto = Maps.newHashMap();
        List<Integer> normalSeqList = Lists.newArrayList();
        List<Integer> duplicateQuestionSeq = Lists.newArrayList();
        List<Integer> duplicateAnswerSeq = Lists.newArrayList();
        // The first question with a given number is kept and later ones are recorded as
        // duplicates. normalSeqList keeps every number in document order and drives assembly
        // below.
        for(DocQuestionDto docQuestionDto : docQuestionDtos) {
            normalSeqList.add(docQuestionDto.getSeq());
            if(!seq2QuestionDto.containsKey(docQuestionDto.getSeq())) {
                seq2QuestionDto.put(docQuestionDto.getSeq(), docQuestionDto);
            } else {
                duplicateQuestionSeq.add(docQuestionDto.getSeq());
            }
        }
        duplicateQuestionSeq = duplicateQuestionSeq.stream().distinct().collect(Collectors.toList());
        for(DocAnswerDto docAnswerDto : docAnswerDtos) {
            if(!seq2AnswerDto.containsKey(docAnswerDto.getSeq())) {
                seq2AnswerDto.put(docAnswerDto.getSeq(), docAnswerDto);
            } else {
                duplicateAnswerSeq.add(docAnswerDto.getSeq());
            }
        }
        duplicateAnswerSeq = duplicateAnswerSeq.stream().distinct().collect(Collectors.toList());

        List<String> checkReasonList = Lists.newArrayList();

        if(CollectionUtils.size(duplicateQuestionSeq) != 0) {
            checkReasonList.add("题目序号有重复,重复的题号为:" +  JacksonUtil.obj2Str(duplicateQuestionSeq) + "；");
        }

        if(CollectionUtils.size(duplicateAnswerSeq) != 0) {
            checkReasonList.add("答案解析序号有重复,重复的题号为:" +  JacksonUtil.obj2Str(duplicateAnswerSeq) + "；");
        }

        // Numbers only in the questions and numbers only in the answers. For example, questions
        // {1, 2, 3} and answers {1, 2, 4} give [3] and [4]. The sizes are equal there, so only the
        // mismatch message is added, whereas answers {1, 2} would add both messages.
        Collection<Integer> questionMore = CollectionUtils.subtract(seq2QuestionDto.keySet(), seq2AnswerDto.keySet());
        Collection<Integer> answerMore = CollectionUtils.subtract(seq2AnswerDto.keySet(), seq2QuestionDto.keySet());
        StringBuilder sizeCheckMsgBuilder = new StringBuilder("题目和答案数量不一致.");
        if(CollectionUtils.size(questionMore) > 0) {
            sizeCheckMsgBuilder.append("题目多出的题目为:").append(JacksonUtil.obj2Str(questionMore)).append("；");
        }
        if(CollectionUtils.size(answerMore) > 0) {
            sizeCheckMsgBuilder.append("答案解析多出的题目为:").append(JacksonUtil.obj2Str(answerMore)).append("；");
        }

        if(MapUtils.size(seq2QuestionDto) != MapUtils.size(seq2AnswerDto)) {
            checkReasonList.add(sizeCheckMsgBuilder.toString());
        }

        // 题目序号无法匹配到试题
        StringBuilder equalCheckMsgBuilder = new StringBuilder("题目和答案题号无法对应.");
        if(CollectionUtils.size(questionMore) > 0) {
            equalCheckMsgBuilder.append("题目多出的题目为:").append(JacksonUtil.obj2Str(questionMore)).append("；");
        }
        if(CollectionUtils.size(answerMore) > 0) {
            equalCheckMsgBuilder.append("答案解析多出的题目为:").append(JacksonUtil.obj2Str(answerMore)).append("；");
        }

        if(!CollectionUtils.isEqualCollection(seq2QuestionDto.keySet(), seq2AnswerDto.keySet())) {
            checkReasonList.add(equalCheckMsgBuilder.toString());
        }

        if(CollectionUtils.isNotEmpty(checkReasonList)) {
            StringBuilder stringBuilder = new StringBuilder();
            for(String str : checkReasonList) {
                stringBuilder.append(str).append("\n");
            }
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, stringBuilder.toString());
        }

        Map<Integer, QuestionDto> questionItems = Maps.newHashMap();
        // 拼装数据
        for(Integer seq : normalSeqList) {
            DocQuestionDto questionDto = seq2QuestionDto.get(seq);
            DocAnswerDto answerDto = seq2AnswerDto.get(seq);

            // Questions outside a material group are keyed by their own number. Group members are
            // keyed by the group's first number, so they collect into one QuestionDto.
            Integer newSeq = seq2ParentSeq.getOrDefault(seq, seq);
            QuestionDto questionItem = questionItems.getOrDefault(newSeq, QuestionDto.getNewInstance());
            // stem 去除题号
            if(StringUtils.isNotBlank(questionDto.getStem())) {
                // The stem loses its leading number with a dot, full-width dot or backslash, then
                // has newlines turned into <br/> and is wrapped in <p>.
                questionDto.setStem("<p>" + questionDto.getStem().replaceFirst("^\\d+[\\\\.．]", "").replaceAll("\\n", "<br/>") + "</p>");
            }
            if(StringUtils.isNotBlank(questionDto.getPublicstem())) {
                // 加上<p></p>
                questionDto.setPublicstem("<p>" + questionDto.getPublicstem().replaceAll("\\n", "<br/>") + "</p>");
            }
            // 题目类型
            Integer type;
            // A public stem makes the whole group MATERIAL. The material text is taken only from
            // the group's first question, whose number equals the group key.
            if(StringUtils.isNotBlank(questionDto.getPublicstem())) {
                type = QuestionType.MATERIAL.getType();
                // 材料
                if(Objects.equals(newSeq, seq)) {
                    questionItem.setMaterial(questionDto.getPublicstem());
                }
            } else {
                type = QuestionType.SINGLE.getType();
            }
            questionItem.setType(type);
            questionItem.setSourceExamNum(sourceExamNum);
            // 每个题目
            QuestionItemDto questionItemDto = new QuestionItemDto();
            questionItemDto.setAnswer(answerDto.getAnswer());

            if(CollectionUtils.isNotEmpty(answerDto.getKnowledgeIds())) {
                questionItemDto.setAcknowledgeNums(answerDto.getKnowledgeIds().stream()
                        .map(knowledgeId2Num::get)
                        .collect(Collectors.toList()));
            }
            questionItemDto.setDescription(questionDto.getStem());
            if(StringUtils.isNotBlank(answerDto.getAnaly())) {
                String analy = "<p>" + answerDto.getAnaly().replaceAll("\\n", "<br/>") + "</p>";
                questionItemDto.setExplanation(analy);
            }
            // Options are stored as a JSON list of {"label": "<p>text</p>"} objects, the same
            // shape that adaptOptionStr and fillExamPaper read.
            List<Map<String, String>> newOptions = Lists.newArrayList();
            for (String option : questionDto.getOption()) {
                Map<String, String> map = Maps.newHashMap();
                map.put("label", String.format("<p>%s</p>", option));
                newOptions.add(map);
            }
            questionItemDto.setOptions(JacksonUtil.obj2Str(newOptions));
            // Every imported item gets the difficulty chosen for the whole import.
            questionItemDto.setDifficultyType(initDifficulty);
            questionItem.getQuestionList().add(questionItemDto);
            questionItems.put(newSeq, questionItem);
        }

        // Groups are handled in ascending order of their key, which is the document order.
        List<Map.Entry<Integer, QuestionDto>> questionDtoSet = questionItems.entrySet().stream()
                .sorted(Comparator.comparingInt(Map.Entry::getKey))
                .collect(Collectors.toList());

        ImportQuestionTaskAddReq addTaskReq = new ImportQuestionTaskAddReq();
        addTaskReq.setBizId(bizId);
        addTaskReq.setOperatorId(userInfo.getId());
        List<ImportQuestionTaskDetail> details = Lists.newArrayList();
        boolean haveSame = false;
        for(Map.Entry<Integer, QuestionDto> item : questionDtoSet) {
            Integer seq = item.getKey();
            QuestionDto value = item.getValue();
            for (QuestionItemDto questionItemDto : value.getQuestionList()) {
                // Removes a leading "digits." if a description still starts with one.
                questionItemDto.setDescription(questionItemDto.getDescription().replaceFirst("^\\d+\\.", ""));
            }
            log.info("import questionItemDto: {}", JacksonUtil.obj2Str(value));
            // 相似度达到阈值的题目记入导入任务，由用户选择新增、覆盖或忽略
            SimilarityResp similarityResp = checkSimilarity(value);
            if(similarityResp.getSimilarity() >= minSimilarity) {
                haveSame = true;
                ImportQuestionTaskDetail detail = new ImportQuestionTaskDetail();
                detail.setSeq(seq);
                detail.setQuestionJson(JacksonUtil.obj2Str(value));
                detail.setSimilarityQuestionNum(similarityResp.getQuestionNum());
                detail.setSimilarity(BigDecimal.valueOf(similarityResp.getSimilarity()));
                details.add(detail);
                continue;
            }
            // Goes through the injected proxy so each group runs in addQuestion's transaction.
            // importQuestions itself carries no @Transactional.
            questionService.addQuestion(value);
        }
        if(haveSame) {
            addTaskReq.setDetails(details);
            // The task num is returned only when at least one group was queued. Otherwise the
            // response leaves it unset.
            questionsImportResp.setTaskNum(importQuestionTaskService.addTaskDetail(addTaskReq));
        }

        return questionsImportResp;
    }

    /**
     * Keeps only the last segment of the client name, after turning backslashes into slashes, and
     * places it inside dir. The canonical result must still be under dir plus a separator. For
     * example, "..\\..\\q.docx" becomes dir/q.docx, while a null, empty or ".." name resolves to
     * dir itself or its parent and throws IOException.
     */
    private File resolveUploadFile(File dir, String originalFilename) throws IOException {
        String name = originalFilename == null ? "" : new File(originalFilename.replace('\\', '/')).getName();
        File file = new File(dir, name);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("invalid file name: " + originalFilename);
        }
        return file;
    }

    /**
     * Appends seq under its message. Numbers may repeat here and are made distinct only when the
     * message is built.
     */
    private void collectErrorInfo(Map<String, List<Integer>> reasonStr2Seqs, String msg, Integer seq) {
        List<Integer> seqs = reasonStr2Seqs.getOrDefault(msg, Lists.newArrayList());
        seqs.add(seq);
        reasonStr2Seqs.put(msg, seqs);
    }

    /**
     * Posts the file as multipart field "file" to the question conversion endpoint. An error
     * status raises IllegalArgumentException. A blank body returns null, and otherwise the JSON is
     * read into the generic DTO. TypeReference is subclassed anonymously so the nested generic
     * type is kept for Jackson.
     */
    private DocConvertBaseDto<DocQuestionDto> postConvertQuestionsService(String filePath) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set(HttpHeaders.ACCEPT, "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        body.add("file", new FileSystemResource(filePath));
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        ResponseEntity<String> responseEntity = restTemplate.exchange(questionConvertUrl, HttpMethod.POST, requestEntity, String.class);
        HttpStatus statusCode = responseEntity.getStatusCode();
        Preconditions.checkArgument(!statusCode.isError(), "题目内容提取失败");
        String resultStr = responseEntity.getBody();
        log.info("upload json:{}", resultStr);
        DocConvertBaseDto<DocQuestionDto> result = null;
        if(StringUtils.isNotBlank(resultStr)) {
            try {
                result = JacksonUtil.str2Obj(resultStr, new TypeReference<DocConvertBaseDto<DocQuestionDto>>() {});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            log.info("parse result={}", result);
        }
        return result;
    }

    /**
     * Same exchange as the question conversion, sent to the answer endpoint and read as
     * DocAnswerDto data.
     */
    private DocConvertBaseDto<DocAnswerDto> postConvertAnswerService(String filePath) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set(HttpHeaders.ACCEPT, "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        body.add("file", new FileSystemResource(filePath));
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);
        ResponseEntity<String> responseEntity = restTemplate.exchange(answerConvertUrl, HttpMethod.POST, requestEntity, String.class);

        HttpStatus statusCode = responseEntity.getStatusCode();
        Preconditions.checkArgument(!statusCode.isError(), "答案解析内容提取失败");
        String resultStr = responseEntity.getBody();
        log.info("upload json:{}", resultStr);
        DocConvertBaseDto<DocAnswerDto> result = null;
        if(StringUtils.isNotBlank(resultStr)) {
            try {
                result = JacksonUtil.str2Obj(resultStr, new TypeReference<DocConvertBaseDto<DocAnswerDto>>() {});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            log.info("parse result={}", result);
        }
        return result;
    }

    /**
     * Rewrites the index documents of every material parent and child in the logged-in user's
     * business, one group at a time, from the database rows.
     */
    @Override
    public void fixMaterialQuestion() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        List<Questions> questions = questionsMapper.selectList(new LambdaQueryWrapper<Questions>()
                .eq(Questions::getBizId, bizId)
                .in(Questions::getType, Lists.newArrayList(QuestionType.MATERIAL.getType(),
                        QuestionType.MATERIAL_SINGLE.getType())));
        Map<Long, List<Questions>> parentId2List = questions.stream().collect(Collectors.groupingBy(Questions::getParentId));
        parentId2List.forEach((parentId, list) -> {
            log.info("start question material parentId fix,parentId={}", parentId);
            fixEs(bizId, list);
            log.info("end question material parentId fix,parentId={}", parentId);
        });
    }

    /**
     * Looks up each row's document by its id. Missing documents are inserted and existing ones
     * updated with the row's current fields and knowledge ids.
     */
    private void fixEs(Long bizId, List<Questions> list) {
        List<QuestionEsModel> insertList = Lists.newArrayList();
        List<QuestionEsModel> updateList = Lists.newArrayList();
        for (Questions entity : list) {
            QuestionEsModel questionEsModel = esService.queryByDocId(bizId, entity.getId().toString());
            List<Long> knowledgeIds = Arrays.stream(entity.getAcknowledgeIds().split(","))
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            QuestionEsModel esModel = QuestionEsModel.convertFromQuestions(entity, knowledgeIds);
            if(Objects.isNull(questionEsModel)) {
                insertList.add(esModel);
            } else {
                updateList.add(esModel);
            }
        }
        esService.questionBatchInsert(bizId, insertList);
        esService.questionBatchUpdate(bizId, updateList);
    }

    private void fixDb(List<Questions> list) {
        Questions currentParent = list.stream()
                .filter(question -> Objects.equals(question.getType(), QuestionType.MATERIAL.getType()))
                .findFirst().get();
        String material = currentParent.getHtmlMaterial();
        List<Long> materialKnowledgeIds = Lists.newArrayList();
        Questions subQuestion = list.stream()
                .filter(question -> Objects.equals(question.getType(), QuestionType.MATERIAL_SINGLE.getType()))
                .findFirst()
                .get();
        Long sourceExamId = subQuestion.getSourceExamId();
        Integer enable = subQuestion.getEnabled();
        for (Questions entity : list) {
            materialKnowledgeIds.addAll(Arrays.stream(entity.getAcknowledgeIds().split(","))
                    .map(Long::valueOf)
                    .collect(Collectors.toList()));
        }
        materialKnowledgeIds = materialKnowledgeIds.stream().distinct().collect(Collectors.toList());
        Questions item = new Questions();
        item.setBizId(currentParent.getBizId());
        item.setNum(currentParent.getNum());
        item.setId(currentParent.getId());
        item.setMaterialSeq(0);
        item.setType(QuestionType.MATERIAL.getType());
        item.setFullText("");
        item.setSourceExamId(sourceExamId);
        item.setAcknowledgeIds(StringUtils.join(materialKnowledgeIds, ","));
        item.setInitDifficulty(DifficultyType.MEDIUM.getValue());
        // 非空字段
        item.setMaterial("");
        item.setDescription("");
        item.setOptions("");
        item.setExplanation("");
        item.setAnswer("");
        item.setExplanationVideo("");
        item.setDocxMaterial("");
        item.setDocxDescription("");
        item.setDocxOptions("");
        item.setDocxExplanation("");
        item.setHtmlMaterial(material);
        item.setHtmlDescription("");
        item.setHtmlOptions("");
        item.setHtmlExplanation("");
        item.setDifficulty(new BigDecimal(0));
        item.setEnabled(enable);
        item.setWrongCount(0);
        item.setFinishCount(0);
        item.setCreateBy(currentParent.getCreateBy());
        item.setUpdateBy(currentParent.getUpdateBy());
        item.setCreateTime(currentParent.getCreateTime());
        item.setUpdateTime(currentParent.getUpdateTime());
        questionsMapper.updateById(item);
    }

    /**
     * Resolves ids to parent ids in chunks of 50 per mapper call and merges the partial maps.
     * Empty input gives an empty map without a query.
     */
    @Override
    public Map<Long, Long> queryId2ParentIdById(Collection<Long> ids) {
        if(CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMap();
        }
        Map<Long, Long> result = Maps.newHashMap();
        for (List<Long> list : Lists.partition(Lists.newArrayList(ids), 50)) {
            Map<Long, Long> map = questionsMapper.queryId2ParentIdByIds(list);
            if(MapUtils.isNotEmpty(map)) {
                result.putAll(map);
            }
        }
        return result;
    }

    /**
     * Same chunked lookup as queryId2ParentIdById, for nums to parent nums.
     */
    @Override
    public Map<String, String> queryNum2ParentNumByNums(Collection<String> nums) {
        if(CollectionUtils.isEmpty(nums)) {
            return Maps.newHashMap();
        }
        Map<String, String> result = Maps.newHashMap();
        for (List<String> list : Lists.partition(Lists.newArrayList(nums), 50)) {
            Map<String, String> map = questionsMapper.queryNum2ParentNumByNums(list);
            if(MapUtils.isNotEmpty(map)) {
                result.putAll(map);
            }
        }
        return result;
    }

    /**
     * Builds the export payload and has the export service render it. The questions come either
     * from explicit nums, in the given order, or from the list query. The generated file is then
     * streamed from its URL into the HTTP response as an attachment. type 0 asks for word, 1 for
     * pdf, and any other value sends no filetype.
     */
    @Override
    public void export(QuestionExportReq req, HttpServletResponse response) throws Exception {
        log.info("export question with req={}", JacksonUtil.obj2Str(req));
        List<Map<String, Object>> questionList = Lists.newArrayList();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        int seq = 0;

        if(CollectionUtils.isNotEmpty(req.getQuestionNums())) {
            QuestionEsQuery query = new QuestionEsQuery();
            query.setQuestionsNums(req.getQuestionNums());
            query.setEnabled(true);
            List<QuestionView> resultList = buildQuestionView(bizId, query);
            List<QuestionView> list = Lists.newArrayList();
            Map<String, QuestionView> num2View = resultList.stream().collect(Collectors.toMap(view -> view.getNum(), Function.identity()));
            for(String questionNum : req.getQuestionNums()) {
                QuestionView view = num2View.get(questionNum);
                list.add(view);
            }
            collectQuestionList(questionList, seq, list);
        } else {
            // Without paging the whole result is fetched in pages of 500 until a page comes back
            // shorter. For example, 1200 hits take pages of 500, 500 and 200. Exactly 1000 hits
            // take a third, empty page that ends the loop.
            if(Objects.isNull(req.getReq().getPageDto())) {
                PageDto pageDto = new PageDto();
                pageDto.setPageNum(1);
                pageDto.setPageSize(500);
                req.getReq().setPageDto(pageDto);
                List<QuestionView> list = list(req);
                // The running seq is carried across pages, so question numbers continue instead of
                // restarting at 1.
                seq = collectQuestionList(questionList, seq, list);
                while(CollectionUtils.size(list) == 500) {
                    pageDto.setPageNum(pageDto.getPageNum() + 1);
                    list = list(req);
                    seq = collectQuestionList(questionList, seq, list);
                }
            } else {
                List<QuestionView> list = list(req);
                collectQuestionList(questionList, seq, list);
            }
        }

        String fileUrl = null;
        Map<String, Object> jsonMap = Maps.newHashMap();
        switch (req.getType()) {
            case 0:
                jsonMap.put("filetype", "word");
                break;
            case 1:
                jsonMap.put("filetype", "pdf");
                break;
            default:
                break;
        }
        jsonMap.put("list", questionList);
        ExamExportDto examExportDto = postExportQuestion(jsonMap);
        if (Objects.nonNull(examExportDto) && StringUtils.isNotBlank(examExportDto.getUrl())) { // url
            fileUrl = examExportDto.getUrl();
        } else {
            // 防止 获取url报错留一个空串
            fileUrl = "";
        }
        StringBuilder fileName = new StringBuilder("题目导出-" + DateUtil.dateToDateString(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // A missing URL from the export service ends the export with a business error before any
        // header is written.
        if (StringUtils.isBlank(fileUrl)) { // 防止获取url出错
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "");
        }
        // 获取后缀名，加入到fileName
        String suffix = fileUrl.substring(fileUrl.lastIndexOf("."));
        fileName.append(suffix);
        try {
            // URL编码文件名，避免特殊字符问题
            String encodedFileName = URLEncoder.encode(fileName.toString(), "UTF-8").replace("+", "%20");
            // 设置Content-Type和Content-Disposition头
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
            // 连接到指定URL的流
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 输入流，从指定URL读取文件；输出流，将文件写入到servlet响应对象；结束或出错时关闭流
            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = response.getOutputStream()) {
                // 缓冲区
                byte[] buffer = new byte[4096];
                int bytesRead;
                // 将数据从输入流写入到输出流
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            log.error("get fileUrl or write file error", e);
            throw e;
        }
    }

    /**
     * Appends one map per view, holding type, encoded material and its item maps. seq is
     * incremented per item across all views and returned so the next page continues from it. For
     * example, a group of three followed by a single gives 1, 2, 3, 4.
     */
    private int collectQuestionList(List<Map<String, Object>> questionList, int seq, List<QuestionView> list) {
        for(int i = 0; i < list.size(); i++) {
            Map<String, Object> questionMap = Maps.newHashMap();
            QuestionView questionView = list.get(i);
            questionMap.put("num", "");
            questionMap.put("type", questionView.getType());
            questionMap.put("material", encode(questionView.getMaterial()));

            List<Map<String, Object>> questionItemList = Lists.newArrayList();
            questionMap.put("questions", questionItemList);
            for(int j = 0; j < questionView.getQuestions().size(); j++) {
                seq++;
                QuestionItem questionItem = questionView.getQuestions().get(j);
                Map<String, Object> question = Maps.newHashMap();
                questionItemList.add(question);
                fillQuestionMap(questionItem, question, seq);
            }
            questionList.add(questionMap);
        }
        return seq;
    }

    /**
     * Posts the payload as JSON and reads the body as ExamExportDto before the status is checked.
     * A body that fails to parse is logged and gives null, which export then treats as a missing
     * URL.
     */
    private ExamExportDto postExportQuestion(Map<String, Object> jsonObject) {
        log.info("postExportQuestion with json={}", JacksonUtil.obj2Str(jsonObject));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Map> requestEntity = new HttpEntity<>(jsonObject, headers);
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(
                exportQuestionUrl, requestEntity, String.class);

        ExamExportDto result = null;
        String json = responseEntity.getBody();
        try {
            result = JacksonUtil.str2Obj(json, ExamExportDto.class);
        } catch (IOException e) {
            log.error("parse with error", e);
        }
        HttpStatus statusCode = responseEntity.getStatusCode();
        Preconditions.checkArgument(!statusCode.isError(), "下载文件失败");
        log.info("postExportQuestion resultJson:{}", JacksonUtil.obj2Str(responseEntity.getBody()));
        return result;
    }

    /**
     * Nums are sent empty. Items are identified to the export service by their running seq.
     */
    private void fillQuestionMap(QuestionItem questionItem, Map<String, Object> question, Integer seq) {
        question.put("num", "");
        question.put("seq", seq);
        fillExamPaper(questionItem, question);
        fillAnswer(questionItem, question);
    }

    /**
     * Answer and explanation are URL-encoded like every other HTML field sent for export.
     * Knowledge names are sent as a plain list.
     */
    @Override
    public void fillAnswer(QuestionItem questionItem, Map<String, Object> question) {
        question.put("answer", encode(questionItem.getAnswer()));
        question.put("explanation", encode(questionItem.getExplanation()));
        question.put("acknowledges", questionItem.getAcknowledges());
    }

    /**
     * Lazily matches the first opening p tag, with or without attributes.
     */
    private static final Pattern pPattern = Pattern.compile("<p.*?>");

    /**
     * Adds the encoded description and options with letters A, B, C … inserted right after each
     * label's first opening p tag. For example, "<p>red</p>" as the second option becomes
     * "<p>B.red</p>". A label without a p tag gets the letter at its start.
     */
    @Override
    public void fillExamPaper(QuestionItem questionItem, Map<String, Object> question) {
        question.put("description", encode(questionItem.getDescription()));
        List<QuestionOptionDto> optionDtos = null;
        try {
            optionDtos = JacksonUtil.str2List(questionItem.getOptions(), QuestionOptionDto.class);
        } catch (IOException e) {
            log.error("option parse with error", e);
        }
        List<Map<String, Object>> optionList = Lists.newArrayList();
        char opChar = 'A';
        for(int i = 0; i < optionDtos.size(); i++) {
            QuestionOptionDto optionDto = optionDtos.get(i);
            Map<String, Object> optionMap = Maps.newHashMap();
            // 选项字母插入到<p>标签之后
            String label = optionDto.getLabel();
            Matcher matcher = pPattern.matcher(label);
            int index = 0;
            if(matcher.find()) {
                index = matcher.end();
            }

            String labelStr = label.substring(0, index) + opChar + "." + label.substring(index);
            optionMap.put("label", encode(labelStr));
            optionList.add(optionMap);
            opChar++;
        }
        question.put("options", optionList);
    }

    /**
     * Blank input gives "". Otherwise the string is form-URL-encoded as UTF-8, a charset every
     * Java runtime supports, so the catch branch is not expected to run.
     */
    @Override
    public String encode(String str) {
        if(StringUtils.isBlank(str)) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("string urlencode with error,str={}", str, e);
        }
        return "";
    }

    /**
     * Recomputes finish and wrong counts and the correct rate from stored answers, for all normal
     * businesses or only for req's bizId when given. An empty business list returns before req is
     * read. For each business, single-choice rows are handled before material parents, because the
     * parents are summed from the child rows just rewritten. Optional id lists in req narrow each
     * step.
     */
    @Override
    public void refreshQuestionFinishAndWrongCount(RefreshQuestionFinishAndWrongCountReq req) {
        log.info("refreshQuestionFinishAndWrongCount,req:{}", req);

        List<Long> bizIds = businessCustomerMapper.getAllNormalBizIds();
        if (CollectionUtils.isEmpty(bizIds)) {
            log.info("No business customers");
            return;
        }

        // 指定商家时只处理该商家
        Long queryBizId = req != null ? req.getBizId() : null;
        if (queryBizId != null) {
            bizIds = Lists.newArrayList(queryBizId);
        }

        List<Long> singleChoiceQuestionIds = req != null ? req.getSingleChoiceQuestionIds() : null;
        List<Long> materialQuestionIds = req != null ? req.getMaterialQuestionIds() : null;
        for (Long bizId : bizIds) {
            handleSingleChoiceQuestionFinishAndWrongCount(bizId, singleChoiceQuestionIds);
            handleMaterialQuestionFinishAndWrongCount(bizId, materialQuestionIds);
        }
    }

    /**
     * Walks the selected rows in pages of 200 by id, asking the answer store for each page's
     * counts. Questions without answers are reset to 0, 0 and 0.00000. Each page goes to the
     * database and the index before the next one is read.
     */
    private void handleSingleChoiceQuestionFinishAndWrongCount(Long bizId, List<Long> singleChoiceQuestionIds) {
        long maxId = 0;
        int pageSize = 200;
        List<Long> questionIds = questionsMapper.queryIdsByBizIdAndQuestionIds(bizId, singleChoiceQuestionIds,
                maxId, pageSize, SINGLE_CHOICE_TYPES);
        while (CollectionUtils.isNotEmpty(questionIds)) {
            List<QuestionFinishWrongCountResp> finishWrongCountResps =
                    answerEsService.queryQuestionFinishAndWrongCount(bizId, questionIds);
            Map<Long, QuestionFinishWrongCountResp> questionId2RespMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(finishWrongCountResps)) {
                questionId2RespMap = finishWrongCountResps.stream()
                        .collect(Collectors.toMap(QuestionFinishWrongCountResp::getQuestionId, Function.identity()));
            }
            List<Questions> questionsList = Lists.newArrayList();
            for (Long questionId : questionIds) {
                Questions questions = new Questions();
                questions.setId(questionId);
                questionsList.add(questions);
                QuestionFinishWrongCountResp finishWrongCountResp = questionId2RespMap.get(questionId);
                if (Objects.nonNull(finishWrongCountResp)) {
                    questions.setFinishCount(finishWrongCountResp.getFinishCount());
                    questions.setWrongCount(finishWrongCountResp.getWrongCount());
                    questions.setDifficulty(finishWrongCountResp.getDifficulty());
                } else {
                    questions.setFinishCount(NumberUtils.INTEGER_ZERO);
                    questions.setWrongCount(NumberUtils.INTEGER_ZERO);
                    questions.setDifficulty(new BigDecimal("0.00000"));
                }

            }

            // 更新mysql的finishCount、wrongCount、difficulty
            questionsMapper.updateFinishAndWrongCount(questionsList);

            // 更新es的finishCount、wrongCount、difficulty
            esService.batchUpdateFinishAndWrongCount(bizId, questionsList);

            // Keyset paging: the next page starts after the last id of this page, which relies on
            // the mapper returning ids in ascending order.
            maxId = questionIds.get(questionIds.size() - 1);
            log.info("maxId:{},size:{}", maxId, questionIds.size());

            questionIds = questionsMapper.queryIdsByBizIdAndQuestionIds(bizId, singleChoiceQuestionIds,
                    maxId, pageSize, SINGLE_CHOICE_TYPES);
        }
    }

    /**
     * Walks material parents in pages of 200 by id and sums their children's stored counts. The
     * correct rate (finish - wrong) / finish is computed as a float and rounded HALF_UP to 4
     * places. For example, 8 and 3 give 0.6250, and no answers give 0.0000.
     */
    private void handleMaterialQuestionFinishAndWrongCount(Long bizId, List<Long> materialQuestionIds) {
        long maxId = 0;
        int pageSize = 200;
        List<Long> questionIds = questionsMapper.queryIdsByBizIdAndQuestionIds(bizId, materialQuestionIds,
                maxId, pageSize, MAIN_MATERIAL_TYPES);
        while (CollectionUtils.isNotEmpty(questionIds)) {
            List<Questions> subQuestions = questionsMapper.selectSubQuestionsByParentIds(questionIds);
            Map<Long, List<Questions>> parentId2QuestionsMap = subQuestions.stream()
                    .collect(Collectors.groupingBy(Questions::getParentId));
            List<Questions> questionsList = Lists.newArrayList();
            for (Long questionId : questionIds) {
                Questions questions = new Questions();
                questions.setId(questionId);
                questionsList.add(questions);
                List<Questions> parent2SubQuestions = parentId2QuestionsMap.get(questionId);
                int finishCount = 0;
                int wrongCount = 0;
                for (Questions subQuestion : parent2SubQuestions) {
                    finishCount += subQuestion.getFinishCount();
                    wrongCount += subQuestion.getWrongCount();
                }
                questions.setFinishCount(finishCount);
                questions.setWrongCount(wrongCount);
                BigDecimal difficulty = new BigDecimal("0.0000");
                if (finishCount != 0) {
                    difficulty = BigDecimal.valueOf((float) (finishCount - wrongCount) / finishCount)
                            .setScale(4, RoundingMode.HALF_UP);
                }
                questions.setDifficulty(difficulty);
            }
            // 更新mysql的finishCount、wrongCount、difficulty
            questionsMapper.updateFinishAndWrongCount(questionsList);

            // 更新es的finishCount、wrongCount、difficulty
            esService.batchUpdateFinishAndWrongCount(bizId, questionsList);

            maxId = questionIds.get(questionIds.size() - 1);
            log.info("maxId:{},size:{}", maxId, questionIds.size());

            questionIds = questionsMapper.queryIdsByBizIdAndQuestionIds(bizId, materialQuestionIds,
                    maxId, pageSize, MAIN_MATERIAL_TYPES);
        }
    }

    /**
     * Rebuilds knowledge-question documents for all rows of every business, 200 rows per database
     * page by offset. One document is built per stored relation, using the row's creation time and
     * creator for both the create and the update fields. Documents are written per business in
     * batches of 200.
     */
    @Override
    public void fixKnowledgeQuestion() {
        log.info("fixKnowledgeQuestion with start");
        int start = 0;
        int pageSize = 200;
        List<Questions> questionsList = null;
        do {
            questionsList = questionsMapper.selectSimpleByPage(start, pageSize);
            if(CollectionUtils.size(questionsList) == 0) {
                break;
            }
            List<Long> questionIds = questionsList.stream().map(question -> question.getId())
                    .collect(Collectors.toList());
            List<QuestionKnowledgeRel> questionKnowledgeRels = questionKnowledgeRelMapper.queryByQuestionIds(questionIds);
            Map<Long, List<QuestionKnowledgeRel>> questionId2Rels = questionKnowledgeRels.stream()
                    .collect(Collectors.groupingBy(rel->rel.getQuestionId()));

            List<KnowledgeQuestionEsModel> knowledgeQuestionEsModelList = Lists.newArrayList();
            for(Questions questions : questionsList) {
                List<QuestionKnowledgeRel> rels = questionId2Rels.get(questions.getId());
                for(QuestionKnowledgeRel rel : rels) {
                    KnowledgeQuestionEsModel model = new KnowledgeQuestionEsModel();
                    model.setKnowledgeId(rel.getAcknowledgeId());
                    model.setQuestionId(rel.getQuestionId());
                    model.setQuestionType(questions.getType());
                    model.setNum(generateKnowledgeQuestionNum(rel.getAcknowledgeId(), questions.getSourceExamId(),
                            rel.getQuestionId()));
                    model.setUpdateTime(LocalDateTimeUtils.convertDate(questions.getCreateTime()));
                    model.setUpdateBy(questions.getCreateBy());
                    model.setSourceExamId(questions.getSourceExamId());
                    model.setParentId(questions.getParentId());
                    model.setBizId(questions.getBizId());
                    model.setCreateTime(LocalDateTimeUtils.convertDate(questions.getCreateTime()));
                    model.setCreateBy(questions.getCreateBy());
                    model.setEnabled(questions.getEnabled());
                    knowledgeQuestionEsModelList.add(model);
                }
            }
            Map<Long, List<KnowledgeQuestionEsModel>> bizId2List = knowledgeQuestionEsModelList.stream()
                    .collect(Collectors.groupingBy(KnowledgeQuestionEsModel::getBizId));
            bizId2List.forEach((bizId, list) -> {
                for (List<KnowledgeQuestionEsModel> knowledgeQuestionEsModels : Lists.partition(list, 200)) {
                    knowledgeQuestionEsService.batchInsert(bizId, knowledgeQuestionEsModels);
                }
            });
            start += pageSize;
        } while (CollectionUtils.size(questionsList) > 0);
        log.info("fixKnowledgeQuestion with end");
    }

    /**
     * Disables the children of every disabled material parent, across all businesses, 20 parents
     * per round. Each round's children are updated in the database and then in the index, grouped
     * by business.
     */
    @Override
    public void fixNotDeleteQuestions() {
        List<Questions> materialQuestions = questionsMapper.selectList(new LambdaQueryWrapper<Questions>()
                .eq(Questions::getType, QuestionType.MATERIAL.getType())
                .eq(Questions::getEnabled, 0));
        for (List<Questions> questions : Lists.partition(materialQuestions, 20)) {
            List<Long> parentIds = questions.stream().map(question -> question.getId()).collect(Collectors.toList());
            List<Questions> allQuestions = questionsMapper.queryByParentIds(parentIds);
            allQuestions = allQuestions.stream().filter(question->Objects.equals(QuestionType.MATERIAL_SINGLE.getType(), question.getType()))
                    .collect(Collectors.toList());
            allQuestions.stream().forEach(question-> question.setEnabled(0));
            questionsMapper.batchUpdate(allQuestions);

            Map<Long, List<Questions>> bizId2List = allQuestions.stream().collect(Collectors.groupingBy(Questions::getBizId));
            bizId2List.forEach((bizId, list) -> {
                List<QuestionEsModel> questionEsModelList = list.stream()
                        .map(question -> QuestionEsModel.convertFromQuestions(question, null))
                        .collect(Collectors.toList());
                esService.questionBatchUpdate(bizId, questionEsModelList);
            });
        }
    }

    /**
     * Deletes the given nums, or, when the list is empty, every num of the business fetched in
     * offset pages of 200. Each num goes through deleteQuestion, which takes bizId and user from
     * the current login. The bizId argument only selects the nums to page through.
     */
    @Override
    public void batchDelete(Long bizId, List<String> questionNums) {
        log.info("batchDelete with bizId={}, questionNums={}", bizId, questionNums);
        if(CollectionUtils.isEmpty(questionNums)) {
            int start = 0;
            int pageSize = 200;
            questionNums = questionsMapper.queryNumsByPage(bizId, start, pageSize);
            while(CollectionUtils.isNotEmpty(questionNums)) {
                doBatchDelete(questionNums);
                start+=pageSize;
                questionNums = questionsMapper.queryNumsByPage(bizId, start, pageSize);
            }
        } else {
            doBatchDelete(questionNums);
        }
    }

    /**
     * Deletes one num at a time, each with its own disable, image removal and index updates. A
     * failure stops the loop with earlier nums already handled.
     */
    private void doBatchDelete(List<String> questionNums) {
        for(String questionNum : questionNums) {
            QuestionNumReq req = new QuestionNumReq();
            req.setNum(questionNum);
            deleteQuestion(req);
        }
    }
}
