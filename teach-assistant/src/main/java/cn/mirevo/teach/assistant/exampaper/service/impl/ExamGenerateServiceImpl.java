/*
 * Builds an exam paper by randomly drawing questions for each part, section and knowledge-point
 * rule of a request. generateExam walks the parts and sections, and for each rule draws
 * single-choice then material questions through randomChooseQuestions, which splits a draw into
 * easy, medium and hard pools handled by doRandomSelect and pullAllQuestions, storing the chosen
 * number-to-id maps on the rule's ChooseParamDto. getQuestionSeq then loads views for those ids,
 * stamps score and a running sequence on each sub-question and appends them to the section. One
 * exclusion set of question ids is shared by the whole call and passed to every later pool query.
 */
package cn.mirevo.teach.assistant.exampaper.service.impl;

import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.enums.DifficultyType;
import cn.mirevo.teach.assistant.enums.QuestionType;
import cn.mirevo.teach.assistant.exampaper.dto.AcknowledgeParamDto;
import cn.mirevo.teach.assistant.exampaper.dto.ChooseParamDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailPart;
import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailSection;
import cn.mirevo.teach.assistant.exampaper.dto.ExamGeneratePartDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamGenerateSectionDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionDto;
import cn.mirevo.teach.assistant.exampaper.req.ExamGenerateReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamGenerateResp;
import cn.mirevo.teach.assistant.exampaper.service.ExamGenerateService;
import cn.mirevo.teach.assistant.exampaper.service.ExamQuestionsRelService;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamReq;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.assistant.questions.req.QuestionEsQuery;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.assistant.questionsource.service.QuestionSourceService;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.RandomIntUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExamGenerateServiceImpl implements ExamGenerateService {

    private static final Logger log = LoggerFactory.getLogger(ExamGenerateServiceImpl.class);

    /**
     * Resolves knowledge-point numbers to ids and returns the candidate question numbers for each
     * pool.
     */
    @Autowired
    private KnowledgeService knowledgeService;

    @Autowired
    private ExamQuestionsRelService examQuestionsRelService;

    /**
     * Resolves a source exam number to its id for the pool query.
     */
    @Autowired
    private QuestionSourceService questionSourceService;

    /**
     * Resolves drawn question numbers to ids in doRandomSelect.
     */
    @Autowired
    private QuestionsMapper questionsMapper;
    /**
     * Supplies parent ids for excluded questions and builds the question views that getQuestionSeq
     * scores.
     */
    @Autowired
    private QuestionService questionService;

    @Override
    public ExamGenerateResp generateExam(ExamGenerateReq req) {
        log.info("generateExam with req={}", req);
        // Validation runs before any lookup; the bizId of the logged-in user then scopes every
        // pool query and view build.
        req.validate();
        Long bizId = LoginUtils.getCurrentUserBusinessCustomerId();
        // Shared by all parts, sections and rules of this request: questions of excluded exams and
        // every drawn id accumulate here, and each later pool query receives it.
        Set<Long> globalContextExcludeQuestionsIds = Sets.newHashSet();
        ExamGenerateResp resp = new ExamGenerateResp();
        List<ExamDetailPart> content = Lists.newArrayList();
        resp.setContent(content);
        // Running question number for the whole paper; it is never reset per part or section, so
        // part two continues after the last number of part one.
        int questionSeq = 1;
        for (int i = 0; i < req.getContent().size(); i++) {
            ExamGeneratePartDto partDto = req.getContent().get(i);
            // 填充大题
            ExamDetailPart examDetailPart = new ExamDetailPart();
            examDetailPart.setPartName(partDto.getPartName());
            examDetailPart.setPartSeq(partDto.getPartSeq());
            List<ExamDetailSection> sections = Lists.newArrayList();
            examDetailPart.setSections(sections);
            // The output part is added before its sections are filled, so parts keep request order
            // and a section with no drawn questions still appears with an empty list.
            content.add(examDetailPart);

            // 遍历大题中的节
            for (int j = 0; j < partDto.getSections().size(); j++) {
                ExamGenerateSectionDto section = partDto.getSections().get(j);
                // 填充节
                ExamDetailSection examDetailSection = new ExamDetailSection();
                examDetailSection.setSectionSeq(section.getSectionSeq());
                examDetailSection.setSectionName(section.getSectionName());
                List<QuestionView> questionViews = Lists.newArrayList();
                examDetailSection.setQuestionList(questionViews);
                sections.add(examDetailSection);

                for (AcknowledgeParamDto acknowledgeParamDto : section.getAcknowledgeParamList()) {

                    // 查询所有要排除的考题, 构建成全局的排除考题集合
                    Set<Long> excludeQuestionIds = examQuestionsRelService.queryQuestionIdByExamNums(acknowledgeParamDto.getExcludeExamNums());
                    // Along with the excluded questions, the values of the id-to-parent map from
                    // queryId2ParentIdById are excluded too, so their parent entries stay out of
                    // later pools.
                    if (CollectionUtils.isNotEmpty(excludeQuestionIds)) {
                        globalContextExcludeQuestionsIds.addAll(excludeQuestionIds);
                        globalContextExcludeQuestionsIds.addAll(questionService.queryId2ParentIdById(excludeQuestionIds).values());
                    }
                    // 查询知识点id
                    Long knowledgeId = knowledgeService.queryKnowledgeIdByNum(acknowledgeParamDto.getAcknowledgeNum());
                    // 查询考试的id
                    Long sourceExamId = questionSourceService.queryIdByNum(acknowledgeParamDto.getSourceExamNum());

                    // 随机选人单选
                    ChooseParamDto chooseParamDto = acknowledgeParamDto.getSingleChoose();
                    QuestionType questionType = QuestionType.SINGLE;
                    // Must run before getQuestionSeq for the same ChooseParamDto, since it stores
                    // the drawn number-to-id maps on that object; a null rule makes both calls
                    // return without changes.
                    randomChooseQuestions(bizId, globalContextExcludeQuestionsIds, partDto, section,
                            acknowledgeParamDto, knowledgeId, sourceExamId, chooseParamDto, questionType);

                    // 填充节对应的考题, 并设置考题的顺序
                    questionSeq = getQuestionSeq(bizId, questionSeq, questionViews, chooseParamDto);

                    // 随机抽取综合题
                    chooseParamDto = acknowledgeParamDto.getMaterialChoose();
                    // Material questions are drawn after single-choice ones, so ids just drawn as
                    // single questions are already in the exclusion set for this draw.
                    questionType = QuestionType.MATERIAL;
                    randomChooseQuestions(bizId, globalContextExcludeQuestionsIds, partDto, section,
                            acknowledgeParamDto, knowledgeId, sourceExamId, chooseParamDto, questionType);

                    // 填充节对应的考题, 并设置考题的顺序
                    questionSeq = getQuestionSeq(bizId, questionSeq, questionViews, chooseParamDto);
                }
            }
        }
        log.info("generateExam end with req={}, resp={}", req, resp);
        return resp;
    }


    /**
     * 根据筛选条件填充考题的分值
     */
    private int getQuestionSeq(Long bizId, int questionSeq, List<QuestionView> questionViews, ChooseParamDto chooseParamDto) {
        // A null rule leaves the counter unchanged.
        if (chooseParamDto == null) {
            return questionSeq;
        }
        QuestionEsQuery questionEsQuery = new QuestionEsQuery();
        questionEsQuery.setEnabled(true);
        questionEsQuery.setQuestionsIds(chooseParamDto.getAllChooseQuestionIds());

        List<QuestionView> questionViewList = Lists.newArrayList();
        // The view builder is skipped when no ids were chosen, leaving an empty list.
        if (CollectionUtils.isNotEmpty(chooseParamDto.getAllChooseQuestionIds())) {
            questionViewList = questionService.buildQuestionView(bizId, questionEsQuery);
        }
        // Views come back identified by question number; the rule's all-number-to-id map turns
        // each back into an id so the loop below can follow the order of getAllChooseQuestionIds.
        Map<Long, QuestionView> questionId2View = questionViewList.stream().collect(Collectors.toMap(
                questionView -> chooseParamDto.getAllQuestionNum2IdMap().get(questionView.getNum()), Function.identity()));
        // 填充考题的分值, 并设置考题的顺序
        for (Long questionId : chooseParamDto.getAllChooseQuestionIds()) {
            QuestionView questionView = questionId2View.get(questionId);
            for (int y = 0; y < questionView.getQuestions().size(); y++) {
                QuestionItem questionItem = questionView.getQuestions().get(y);
                ExamQuestionDto examQuestionDto = new ExamQuestionDto();
                // Each item is copied into an ExamQuestionDto that replaces the original in the
                // view's list, so the view added to the section carries score and seq.
                BeanUtils.copyProperties(questionItem, examQuestionDto);
                examQuestionDto.setScore(chooseParamDto.getPerScore().toString());
                // Example: starting at 1 with two chosen questions whose views hold 3 and 1 items,
                // the items get seq 1, 2, 3 and 4, each gets perScore as a string, and the method
                // returns 5.
                examQuestionDto.setSeq(questionSeq++);
                questionView.getQuestions().set(y, examQuestionDto);
            }
            questionViews.add(questionView);
        }
        return questionSeq;
    }

    /**
     * 分层随机抽取
     */
    private void randomChooseQuestions(Long bizId, Set<Long> globalContextExcludeQuestionsIds,
                                       ExamGeneratePartDto partDto, ExamGenerateSectionDto section,
                                       AcknowledgeParamDto acknowledgeParamDto,
                                       Long knowledgeId, Long sourceExamId,
                                       ChooseParamDto chooseParamDto,
                                       QuestionType questionType) {
        // one of the single and material rules may be absent (see AcknowledgeParamDto.validate)
        if (chooseParamDto == null) {
            return;
        }
        // 简单随机
        if (chooseParamDto.getEasyCount() > 0) {
            // Each level gets a fresh map registered on the rule before drawing, so it exists even
            // when the pool is empty; a count of zero or less skips the level and leaves that map
            // unset.
            DifficultyType difficultyType = DifficultyType.EASY;
            // 先查询所有可选的考题
            Map<String, Long> chooseQuestionNum2Id = Maps.newHashMap();
            chooseParamDto.setChooseEasyQuestionNum2Id(chooseQuestionNum2Id);
            // 选出来的数量
            int chooseSize = chooseParamDto.getEasyCount();
            doRandomSelect(bizId, globalContextExcludeQuestionsIds, partDto, section, acknowledgeParamDto,
                    knowledgeId, sourceExamId, questionType, chooseQuestionNum2Id, difficultyType, chooseSize);
        }
        // 中等难度
        if (chooseParamDto.getMiddleCount() > 0) {
            // Medium is drawn after easy, so this pool's query already excludes the easy picks.
            DifficultyType difficultyType = DifficultyType.MEDIUM;
            // 先查询所有可选的考题
            Map<String, Long> chooseQuestionNum2Id = Maps.newHashMap();
            chooseParamDto.setChooseMiddleQuestionNum2Id(chooseQuestionNum2Id);
            // 选出来的数量
            int chooseSize = chooseParamDto.getMiddleCount();
            doRandomSelect(bizId, globalContextExcludeQuestionsIds, partDto, section, acknowledgeParamDto,
                    knowledgeId, sourceExamId, questionType, chooseQuestionNum2Id, difficultyType, chooseSize);
        }

        // 难题
        if (chooseParamDto.getHardCount() > 0) {
            // Hard is drawn last, with easy and medium picks already in the exclusion set.
            DifficultyType difficultyType = DifficultyType.HARD;
            // 先查询所有可选的考题
            Map<String, Long> chooseQuestionNum2Id = Maps.newHashMap();
            chooseParamDto.setChooseHardQuestionNum2Id(chooseQuestionNum2Id);
            // 选出来的数量
            int chooseSize = chooseParamDto.getHardCount();
            doRandomSelect(bizId, globalContextExcludeQuestionsIds, partDto, section, acknowledgeParamDto,
                    knowledgeId, sourceExamId, questionType, chooseQuestionNum2Id, difficultyType, chooseSize);
        }
    }

    /**
     * Fills chooseQuestionNum2Id with questions drawn from one pool of the given type and
     * difficulty and adds their ids to the shared exclusion set; the map is the one registered on
     * the ChooseParamDto, so the results reach getQuestionSeq through it.
     */
    private void doRandomSelect(Long bizId, Set<Long> globalContextExcludeQuestionsIds, ExamGeneratePartDto examGeneratePartDto,
                                ExamGenerateSectionDto section, AcknowledgeParamDto acknowledgeParamDto, Long knowledgeId, Long sourceExamId,
                                QuestionType questionType, Map<String, Long> chooseQuestionNum2Id, DifficultyType difficultyType,
                                int chooseSize) {
        // 先查询所有可选的考题
        List<String> allQuestionNums = pullAllQuestions(bizId, globalContextExcludeQuestionsIds, knowledgeId,
                sourceExamId, questionType, difficultyType.getValue());
        // CollectionUtils.size treats a null pool as 0, so nothing is drawn or excluded.
        int allCount = CollectionUtils.size(allQuestionNums);
        log.info("generate question: partName={}, section={}, acknowledgeNum={}, sourceExamNum={}, questionType={}, difficultyType={}, allCount={}, chooseCount={}",
                examGeneratePartDto.getPartName(), section.getSectionName(), acknowledgeParamDto.getAcknowledgeNum(),
                acknowledgeParamDto.getSourceExamNum(), questionType.getDesc(), difficultyType.getDesc(), allCount, chooseSize);
        List<String> chooseQuestions = Lists.newArrayList();
        if (allCount > 0) {
            // 可选的考题不足, 直接全部选取
            if (chooseSize >= allCount) {
                // Example: asking for 5 with only 3 candidates takes all 3 without error; the
                // shortfall is only visible in the log line above.
                chooseQuestions.addAll(allQuestionNums);
            } else {
                // 随机从中挑选数量
                chooseQuestions.addAll(RandomIntUtils.selectRandomItems(allQuestionNums, chooseSize));
            }
        }
        // 放入到全局排除的列表中
        if (CollectionUtils.isNotEmpty(chooseQuestions)) {
            // 根据考题编号查询考题id
            Map<String, Long> questionNum2Id = questionsMapper.queryIdsByNums(chooseQuestions);
            chooseQuestionNum2Id.putAll(questionNum2Id);
            Collection<Long> questionIds = questionNum2Id.values();
            // Adding the ids here puts them in the exclusion list of every later pool query in
            // this request.
            globalContextExcludeQuestionsIds.addAll(questionIds);
        }
    }

    /**
     * 查询所有的考题
     */
    private List<String> pullAllQuestions(Long bizId, Collection<Long> excludeQuestionIds, Long knowledgeId,
                                          Long sourceExamId, QuestionType questionType,
                                          Integer difficultyType) {
        // The exclusion set is handed over as the live shared collection, reflecting every draw so
        // far; difficulty goes as its enum value and the question type as its type code.
        KnowledgeSourceExamReq knowledgeSourceExamReq = new KnowledgeSourceExamReq();
        knowledgeSourceExamReq.setBizId(bizId);
        knowledgeSourceExamReq.setSourceExamId(sourceExamId);
        knowledgeSourceExamReq.setKnowledgeId(knowledgeId);
        knowledgeSourceExamReq.setDifficultyType(difficultyType);
        knowledgeSourceExamReq.setQuestionType(questionType.getType());
        knowledgeSourceExamReq.setExcludeQuestionIds(excludeQuestionIds);
        return knowledgeService.queryAllQuestionNumInKnowledge(knowledgeSourceExamReq);
    }
}
