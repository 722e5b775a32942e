/*
 * Exercises QuestionService against the real database, search index and picture store. Each test
 * first signs in a new business through signInNewBusiness, usually by way of addBoth, and creates
 * questions with addQuestion. It then checks the result in three places: the rows through the
 * mappers, the index documents through EsService and KnowledgeQuestionEsService, and the views
 * that list and detail return. The fields singleNum and materialNum, and the inherited bizId,
 * userId, knowledge and source, stay empty until a sign-in runs, so every test signs in before it
 * builds any request.
 */
package cn.mirevo.teach.questions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgeStaticMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.difficulty.req.DifficultyModReq;
import cn.mirevo.teach.assistant.difficulty.service.DifficultyService;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeQuestionEsModel;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.dto.QuestionItemDto;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questions.req.QuestionListMultiFileReq;
import cn.mirevo.teach.assistant.questions.req.QuestionListQuery;
import cn.mirevo.teach.assistant.questions.req.QuestionNumReq;
import cn.mirevo.teach.assistant.questions.req.RefreshQuestionFinishAndWrongCountReq;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.resp.SimilarityResp;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.KnowledgeQuestionEsService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Every test runs in a business of its own, so an exact count such as the four statistics rows or
 * an empty list sees no rows left by other tests.
 */
class QuestionServiceTest extends QuestionTestBase {

    @Autowired
    private QuestionService questionService;
    @Autowired
    private EsService esService;
    @Autowired
    private KnowledgeQuestionEsService knowledgeQuestionEsService;
    @Autowired
    private AnswerEsService answerEsService;
    @Autowired
    private DifficultyService difficultyService;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private QuestionKnowledgeRelMapper questionKnowledgeRelMapper;
    @Autowired
    private KnowledgeStaticMapper knowledgeStaticMapper;

    /**
     * Question numbers returned by addQuestion in addBoth, and null before it runs; the picture
     * tests use local variables of the same names instead.
     */
    private String singleNum;
    private String materialNum;

    /** a business with knowledge 代数, 几何 and 概率, one single question (代数, 几何) and one material question */
    private void addBoth() {
        signInNewBusiness("代数", "几何", "概率");
        // The single question has difficulty type 1 and is linked to the first two knowledge
        // points, so it has two knowledge links.
        singleNum = questionService.addQuestion(single(item("一加一等于几", "A", 1, knowledge.get(0), knowledge.get(1))));
        // The two sub-questions have difficulty types 2 and 3, and each is linked to one point,
        // the first and the second in turn.
        materialNum = questionService.addQuestion(material("<p>阅读下面的材料</p>",
                item("材料第一问", "B", 2, knowledge.get(0)), item("材料第二问", "C", 3, knowledge.get(1))));
    }

    /**
     * The request carries no file, so list runs a plain filtered search rather than a picture
     * search.
     */
    private List<QuestionView> list(QuestionListQuery query) {
        QuestionListMultiFileReq req = new QuestionListMultiFileReq();
        req.setReq(query);
        return questionService.list(req);
    }

    private QuestionView detail(String num) {
        QuestionNumReq req = new QuestionNumReq();
        req.setNum(num);
        return questionService.detail(req);
    }

    /**
     * Looks up the row by number, then loads every row whose parent is that row: for a single
     * question only the row itself, for a material question the parent followed by its
     * sub-questions, the order the assertions rely on.
     */
    private List<Questions> family(String num) {
        return questionsMapper.queryByParentIds(Collections.singletonList(questionsMapper.queryByNum(num).getId()));
    }

    private List<Long> ids(List<Questions> questions) {
        return questions.stream().map(Questions::getId).collect(Collectors.toList());
    }

    /**
     * Reads the statistics rows of the current business only, so rows of other tests' businesses
     * are not counted.
     */
    private List<KnowledgeStatic> statics() {
        return knowledgeStaticMapper.selectList(new LambdaQueryWrapper<KnowledgeStatic>().eq(KnowledgeStatic::getBizId, bizId));
    }

    /**
     * Builds an answer document. Its number joins question id, user id and System.nanoTime, for
     * example "42-7-" plus the nanos, so one user can answer the same question twice without a
     * clash. right is 1 for a right answer and 0 for a wrong one.
     */
    private AnswerEsModel answer(Long questionId, long userId, int right) {
        AnswerEsModel model = new AnswerEsModel();
        model.setNum(questionId + "-" + userId + "-" + System.nanoTime());
        model.setBizId(bizId);
        model.setQuestionId(questionId);
        model.setUserId(userId);
        model.setAnswerIsRight(right);
        return model;
    }

    @Test
    void addQuestionsThenListAndDetail() {
        addBoth();
        // the database: a single question is its own parent; the material parent and its two sub-questions
        List<Questions> singleRows = family(singleNum);
        assertThat(singleRows).hasSize(1);
        Questions singleRow = singleRows.get(0);
        assertThat(singleRow.getParentId()).isEqualTo(singleRow.getId());
        // The knowledge ids are joined with commas in the order the points were given.
        assertThat(singleRow.getAcknowledgeIds()).isEqualTo(knowledge.get(0).getId() + "," + knowledge.get(1).getId());
        // The full text is the description followed by the option labels with their tags removed;
        // item() puts the description into the first label, which is why it appears twice.
        assertThat(singleRow.getFullText()).isEqualTo("一加一等于几一加一等于几甲乙丙");
        List<Questions> materialRows = family(materialNum);
        // Type 2 marks the material parent and type 3 each sub-question; the parent comes first.
        assertThat(materialRows).extracting(Questions::getType).containsExactly(2, 3, 3);
        // The parent and the first sub-question both have sequence 0, and the second sub-question
        // has 1.
        assertThat(materialRows).extracting(Questions::getMaterialSeq).containsExactly(0, 0, 1);
        assertThat(materialRows.get(0).getInitDifficulty()).isEqualTo(3); // (2 + 3) / 2 rounded
        // knowledge links and statistics rows of the single question and the two sub-questions only
        List<QuestionKnowledgeRel> rels = questionKnowledgeRelMapper.queryByQuestionIds(
                Lists.newArrayList(singleRow.getId(), materialRows.get(0).getId(), materialRows.get(1).getId(), materialRows.get(2).getId()));
        // Only answerable questions get links: two for the single question, one for each
        // sub-question, none for the parent.
        assertThat(rels).extracting(QuestionKnowledgeRel::getQuestionId)
                .containsExactlyInAnyOrder(singleRow.getId(), singleRow.getId(), materialRows.get(1).getId(), materialRows.get(2).getId());
        // There is one statistics row per knowledge link (2 + 1 + 1 = 4), each starting with no
        // finishes.
        assertThat(statics()).hasSize(4).allMatch(row -> row.getClassExamId() == 0L && row.getFinishCount() == 0);
        // the search index: four question documents and four knowledge-question documents
        List<QuestionEsModel> docs = esService.queryByIds(bizId, ids(Lists.newArrayList(singleRow, materialRows.get(0), materialRows.get(1), materialRows.get(2))));
        assertThat(docs).hasSize(4).allMatch(doc -> doc.getEnabled() == 1);
        List<KnowledgeQuestionEsModel> links = knowledgeQuestionEsService.queryByQuestionIds(bizId, ids(Lists.newArrayList(singleRow, materialRows.get(1), materialRows.get(2))));
        // A link document's number has the form knowledgeId$$sourceId$$questionId.
        assertThat(links).extracting(KnowledgeQuestionEsModel::getNum).contains(
                knowledge.get(0).getId() + "$$" + source.getId() + "$$" + singleRow.getId());

        // the list shows both, newest first when sorted by update time
        QuestionListQuery query = new QuestionListQuery();
        // Sort 0 orders by update time, newest first, so the material question, added second,
        // leads.
        query.setSort(0);
        List<QuestionView> all = list(query);
        assertThat(all).extracting(QuestionView::getNum).containsExactly(materialNum, singleNum);
        QuestionView singleView = all.get(1);
        assertThat(singleView.getAcknowledges()).containsExactly("代数", "几何");
        assertThat(singleView.getSourceExamName()).isEqualTo(source.getSourceName());
        // With no answers yet, accuracy shows "--".
        assertThat(singleView.getAccuracy()).isEqualTo("--");
        // Before any answer, the level text follows the difficulty type given: 1 shows 易 here, and
        // type 3 shows 难 below.
        assertThat(singleView.getDifficultyText()).isEqualTo("易");
        assertThat(singleView.getQuestions().get(0).getAnswer()).isEqualTo("A");
        assertThat(all.get(0).getQuestions()).extracting(QuestionItem::getDescription)
                .containsExactly("材料第一问", "材料第二问");

        // filters: knowledge point (and what lies under it), question type, text
        QuestionListQuery byKnowledge = new QuestionListQuery();
        // Only the second sub-question carries this point, but the list returns its parent.
        // Without setSort the single question comes first, the reverse of the sort 0 order.
        byKnowledge.setAcknowledgeNums(Lists.newArrayList(knowledge.get(1).getNum()));
        assertThat(list(byKnowledge)).extracting(QuestionView::getNum).containsExactly(singleNum, materialNum);
        QuestionListQuery byUnusedKnowledge = new QuestionListQuery();
        // The third point was created but never linked, so nothing matches.
        byUnusedKnowledge.setAcknowledgeNums(Lists.newArrayList(knowledge.get(2).getNum()));
        assertThat(list(byUnusedKnowledge)).isEmpty();
        QuestionListQuery byType = new QuestionListQuery();
        // Type 2 selects material questions.
        byType.setQuestionsTypes(Lists.newArrayList(2));
        assertThat(list(byType)).extracting(QuestionView::getNum).containsExactly(materialNum);
        QuestionListQuery byText = new QuestionListQuery();
        // The text filter finds the single question and not the material question.
        byText.setDescriptionQuery("一加一");
        assertThat(list(byText)).extracting(QuestionView::getNum).containsExactly(singleNum);
        QuestionListQuery bySource = new QuestionListQuery();
        bySource.setSourceExamNums(Lists.newArrayList(source.getNum()));
        // Both questions share the source, but excluding the number of one sub-question drops its
        // whole material question from the result.
        bySource.setExcludeQuestionsNums(Lists.newArrayList(materialRows.get(2).getNum()));
        assertThat(list(bySource)).extracting(QuestionView::getNum).containsExactly(singleNum);

        // detail of the material question: its sub-questions in order, with their knowledge points
        QuestionView materialView = detail(materialNum);
        assertThat(materialView.getMaterial()).isEqualTo("<p>阅读下面的材料</p>");
        assertThat(materialView.getQuestions()).extracting(QuestionItem::getAnswer).containsExactly("B", "C");
        assertThat(materialView.getQuestions().get(1).getAcknowledges()).containsExactly("几何");
        assertThat(materialView.getQuestions().get(1).getDifficultyText()).isEqualTo("难");
        // An unknown number gives null rather than an exception.
        assertThat(detail("none" + singleNum)).isNull();
    }

    @Test
    void addQuestionChecksItsSourceAndKnowledge() {
        // Each request below fails validation; the final count shows that none of them wrote a
        // row.
        signInNewBusiness("代数");
        QuestionDto unknownSource = single(item("题目", "A", 1, knowledge.get(0)));
        unknownSource.setSourceExamNum("no-such-source");
        assertThatThrownBy(() -> questionService.addQuestion(unknownSource)).hasMessageContaining("题源num不存在");
        // The item is built with no points, and then an unknown knowledge number is set on it.
        QuestionItemDto unknownKnowledge = item("题目", "A", 1);
        unknownKnowledge.setAcknowledgeNums(Lists.newArrayList("no-such-knowledge"));
        assertThatThrownBy(() -> questionService.addQuestion(single(unknownKnowledge))).hasMessageContaining("knowledgeNums 不存在");
        QuestionItemDto oneOption = item("题目", "A", 1, knowledge.get(0));
        // Only one option is given, and the check needs at least two.
        oneOption.setOptions("[{\"label\":\"<p>甲</p>\"}]");
        assertThatThrownBy(() -> questionService.addQuestion(single(oneOption))).hasMessageContaining("至少要有2个选项");
        assertThat(questionsMapper.selectCount(new LambdaQueryWrapper<Questions>().eq(Questions::getBizId, bizId))).isZero();
    }

    @Test
    void checkSimilarityFindsTheClosestQuestion() {
        signInNewBusiness("代数");
        QuestionDto probe = single(item("三角形内角和是多少度", "A", 1, knowledge.get(0)));
        // In an empty business there is nothing to compare with, so the result has similarity 0.0
        // and an empty number.
        SimilarityResp none = questionService.checkSimilarity(probe);
        assertThat(none.getSimilarity()).isEqualTo(0.0);
        assertThat(none.getQuestionNum()).isEmpty();

        // One unrelated question and one close question are added; the closer one is returned, and
        // its digest is its full text.
        questionService.addQuestion(single(item("鸡兔同笼共有多少只脚", "A", 1, knowledge.get(0))));
        String num = questionService.addQuestion(single(item("三角形内角和等于多少", "A", 1, knowledge.get(0))));
        SimilarityResp found = questionService.checkSimilarity(probe);
        assertThat(found.getSimilarity()).isGreaterThan(0.0);
        assertThat(found.getQuestionNum()).isEqualTo(num);
        assertThat(found.getQuestionDigist()).isEqualTo("三角形内角和等于多少三角形内角和等于多少甲乙丙");

        // Without a source number the similarity check is rejected, so the source is required here
        // as well.
        probe.setSourceExamNum(null);
        assertThatThrownBy(() -> questionService.checkSimilarity(probe)).hasMessageContaining("sourceExamNum");
    }

    @Test
    void editSingleAndMaterialQuestions() {
        addBoth();
        Questions singleRow = questionsMapper.queryByNum(singleNum);
        // the single question: new text and answer, one knowledge point less
        QuestionItemDto changed = item("二加二等于几", "B", 2, knowledge.get(0));
        // The top-level number picks the question, and the item's number picks which existing row
        // the item updates.
        changed.setNum(singleNum);
        QuestionDto edit = single(changed);
        edit.setNum(singleNum);
        questionService.editQuestion(edit);
        Questions edited = questionsMapper.queryByNum(singleNum);
        assertThat(edited.getHtmlDescription()).isEqualTo("二加二等于几");
        assertThat(edited.getAnswer()).isEqualTo("B");
        // The stored difficulty follows the new type 2.
        assertThat(edited.getInitDifficulty()).isEqualTo(2);
        // Dropping the second point removes it from the id list, the link rows, the statistics
        // rows, the question document and the link documents alike.
        assertThat(edited.getAcknowledgeIds()).isEqualTo(String.valueOf(knowledge.get(0).getId()));
        assertThat(questionKnowledgeRelMapper.queryByQuestionIds(Lists.newArrayList(singleRow.getId())))
                .extracting(QuestionKnowledgeRel::getAcknowledgeId).containsExactly(knowledge.get(0).getId());
        assertThat(statics()).filteredOn(row -> row.getQuestionId().equals(singleRow.getId()))
                .extracting(KnowledgeStatic::getKnowledgeId).containsExactly(knowledge.get(0).getId());
        QuestionEsModel doc = esService.queryByDocId(bizId, singleRow.getId().toString());
        assertThat(doc.getAnswer()).isEqualTo("B");
        assertThat(doc.getAcknowledgeIds()).containsExactly(knowledge.get(0).getId());
        assertThat(knowledgeQuestionEsService.queryByQuestionIds(bizId, Lists.newArrayList(singleRow.getId())))
                .extracting(KnowledgeQuestionEsModel::getKnowledgeId).containsExactly(knowledge.get(0).getId());

        // the material question: the second sub-question dropped, a new one added after the first
        List<Questions> before = family(materialNum);
        // The first sub-question is kept by giving its number; the second is dropped by leaving it
        // out; the new item has no number and so is added.
        QuestionItemDto first = item("材料第一问", "B", 2, knowledge.get(0));
        first.setNum(before.get(1).getNum());
        QuestionDto materialEdit = material("<p>改过的材料</p>", first, item("材料新的一问", "A", 1, knowledge.get(2)));
        materialEdit.setNum(materialNum);
        questionService.editQuestion(materialEdit);
        List<Questions> after = family(materialNum);
        // The parent row keeps the material text and has an empty description.
        assertThat(after).extracting(Questions::getHtmlDescription).containsExactly("", "材料第一问", "材料新的一问");
        assertThat(after.get(0).getHtmlMaterial()).isEqualTo("<p>改过的材料</p>");
        // The added sub-question takes sequence 1, the place the dropped one held.
        assertThat(after.get(2).getMaterialSeq()).isEqualTo(1);
        // The dropped sub-question is removed from the table and the index, unlike deleteQuestion
        // below, which only sets enabled to 0.
        assertThat(questionsMapper.queryByNum(before.get(2).getNum())).isNull();
        assertThat(esService.queryByIds(bizId, Lists.newArrayList(before.get(2).getId()))).isEmpty();
        assertThat(detail(materialNum).getQuestions()).extracting(QuestionItem::getDescription)
                .containsExactly("材料第一问", "材料新的一问");
        assertThat(knowledgeQuestionEsService.queryByQuestionIds(bizId, Lists.newArrayList(after.get(2).getId())))
                .extracting(KnowledgeQuestionEsModel::getKnowledgeId).containsExactly(knowledge.get(2).getId());

        // a question's type stays; a sub-question of another question cannot be taken over
        QuestionDto retyped = material("<p>材料</p>", item("二加二等于几", "B", 2, knowledge.get(0)));
        retyped.setNum(singleNum);
        assertThatThrownBy(() -> questionService.editQuestion(retyped)).hasMessageContaining("题目类型不能修改");
        // An item carrying the single question's number, placed inside the material question,
        // tries to take that question over.
        QuestionItemDto taken = item("一加一等于几", "A", 1, knowledge.get(0));
        taken.setNum(singleNum);
        QuestionItemDto keep = item("材料第一问", "B", 2, knowledge.get(0));
        keep.setNum(before.get(1).getNum());
        QuestionDto takeOver = material("<p>改过的材料</p>", keep, taken);
        takeOver.setNum(materialNum);
        assertThatThrownBy(() -> questionService.editQuestion(takeOver)).hasMessageContaining("不能再次关联");
        // Both rejected edits left the family unchanged at three rows.
        assertThat(family(materialNum)).hasSize(3);

        // once answered, the right option and the sub-questions stay
        answerEsService.batchInsert(bizId, Lists.newArrayList(answer(after.get(1).getId(), 7L, 1)));
        QuestionItemDto newAnswer = item("材料第一问", "C", 2, knowledge.get(0));
        newAnswer.setNum(after.get(1).getNum());
        QuestionItemDto third = item("材料新的一问", "A", 1, knowledge.get(2));
        third.setNum(after.get(2).getNum());
        QuestionDto answerChange = material("<p>改过的材料</p>", newAnswer, third);
        answerChange.setNum(materialNum);
        // Changing the right option from B to C is rejected once an answer exists.
        assertThatThrownBy(() -> questionService.editQuestion(answerChange)).hasMessageContaining("不能修改正确选项");
        QuestionItemDto sameAnswer = item("材料第一问", "B", 2, knowledge.get(0));
        sameAnswer.setNum(after.get(1).getNum());
        // Leaving out the third sub-question is likewise rejected.
        QuestionDto dropSub = material("<p>改过的材料</p>", sameAnswer);
        dropSub.setNum(materialNum);
        assertThatThrownBy(() -> questionService.editQuestion(dropSub)).hasMessageContaining("不能删除题目");
        assertThat(questionsMapper.queryByNum(after.get(1).getNum()).getAnswer()).isEqualTo("B");
    }

    @Test
    void deleteAndBatchDelete() {
        addBoth();
        String another = questionService.addQuestion(single(item("另一道题", "A", 1, knowledge.get(2))));
        Questions singleRow = questionsMapper.queryByNum(singleNum);

        QuestionNumReq req = new QuestionNumReq();
        req.setNum(singleNum);
        // Deletion is soft: enabled becomes 0 in the table, in the question document and in both
        // link documents, while the statistics rows are removed.
        questionService.deleteQuestion(req);
        assertThat(questionsMapper.queryByNum(singleNum).getEnabled()).isZero();
        assertThat(esService.queryByDocId(bizId, singleRow.getId().toString()).getEnabled()).isZero();
        assertThat(knowledgeQuestionEsService.queryByQuestionIds(bizId, Lists.newArrayList(singleRow.getId())))
                .hasSize(2).allMatch(link -> link.getEnabled() == 0);
        assertThat(statics()).noneMatch(row -> row.getQuestionId().equals(singleRow.getId()));
        QuestionListQuery query = new QuestionListQuery();
        // The list shows enabled questions only.
        assertThat(list(query)).extracting(QuestionView::getNum).containsExactlyInAnyOrder(materialNum, another);

        // by number: the material question with its sub-questions
        questionService.batchDelete(bizId, Lists.newArrayList(materialNum));
        assertThat(family(materialNum)).hasSize(3).allMatch(row -> row.getEnabled() == 0);
        assertThat(esService.queryByIds(bizId, ids(family(materialNum)))).hasSize(3).allMatch(doc -> doc.getEnabled() == 0);
        assertThat(list(query)).extracting(QuestionView::getNum).containsExactly(another);
        // no numbers: every question of the business
        questionService.batchDelete(bizId, null);
        assertThat(list(query)).isEmpty();
        assertThat(questionsMapper.queryByNum(another).getEnabled()).isZero();
        assertThat(statics()).isEmpty();

        // An unknown number and a blank number give different errors: the blank one is refused
        // before any lookup.
        req.setNum("no-such-question");
        assertThatThrownBy(() -> questionService.deleteQuestion(req)).hasMessageContaining("不存在题目");
        req.setNum(" ");
        assertThatThrownBy(() -> questionService.deleteQuestion(req)).hasMessageContaining("num is null or empty");
    }

    @Test
    void answerStatisticsAndDifficulty() {
        addBoth();
        // Needs only one answer before the right rate decides the level. A rate between 30 and 70
        // percent gives 中, above gives 易, below gives 难: here 0.5 → 中, 1 → 易, 0 → 难.
        DifficultyModReq degree = new DifficultyModReq();
        degree.setAnswerCount(1);
        degree.setMinRightCount(30);
        degree.setMaxRightCount(70);
        difficultyService.mod(degree);
        Questions singleRow = questionsMapper.queryByNum(singleNum);
        List<Questions> material = family(materialNum);

        // two right and two wrong answers to the single question, each counted, one right answer to the first sub-question
        questionService.updateStatistic(bizId, Lists.newArrayList(answer(singleRow.getId(), 1L, 1),
                answer(singleRow.getId(), 2L, 0), answer(singleRow.getId(), 3L, 1), answer(singleRow.getId(), 4L, 0),
                answer(material.get(1).getId(), 1L, 1)));
        Questions single = questionsMapper.queryByNum(singleNum);
        assertThat(single.getFinishCount()).isEqualTo(4);
        assertThat(single.getWrongCount()).isEqualTo(2);
        assertThat(single.getDifficulty()).isEqualByComparingTo("0.5");
        Questions parent = questionsMapper.queryByNum(materialNum);
        assertThat(parent.getFinishCount()).isEqualTo(1);
        assertThat(parent.getDifficulty()).isEqualByComparingTo("1");
        QuestionEsModel singleDoc = esService.queryByDocId(bizId, singleRow.getId().toString());
        assertThat(singleDoc.getFinishCount()).isEqualTo(4);
        assertThat(singleDoc.getDifficulty()).isEqualByComparingTo("0.5");
        // material.get(0) is the parent's document, and it carries the sub-question's count.
        assertThat(esService.queryByDocId(bizId, material.get(0).getId().toString()).getFinishCount()).isEqualTo(1);

        // the right rate decides the level once answered often enough: 0.5 is medium, 1 is easy
        QuestionListQuery medium = new QuestionListQuery();
        medium.setDifficultyQuerys(Lists.newArrayList("中"));
        assertThat(list(medium)).extracting(QuestionView::getNum).containsExactly(singleNum);
        QuestionListQuery easy = new QuestionListQuery();
        easy.setDifficultyQuerys(Lists.newArrayList("易"));
        assertThat(list(easy)).extracting(QuestionView::getNum).containsExactly(materialNum);
        QuestionListQuery hard = new QuestionListQuery();
        hard.setDifficultyQuerys(Lists.newArrayList("难"));
        assertThat(list(hard)).isEmpty();
        // A right rate of 0.5 shows as "50.00%".
        assertThat(detail(singleNum).getAccuracy()).isEqualTo("50.00%");

        // recounted from the answers kept: three answers (one wrong) and two wrong answers to the first sub-question
        answerEsService.batchInsert(bizId, Lists.newArrayList(answer(singleRow.getId(), 1L, 1), answer(singleRow.getId(), 2L, 0),
                answer(singleRow.getId(), 3L, 1), answer(material.get(1).getId(), 1L, 0), answer(material.get(1).getId(), 2L, 0)));
        RefreshQuestionFinishAndWrongCountReq refresh = new RefreshQuestionFinishAndWrongCountReq();
        refresh.setBizId(bizId);
        // The refresh recounts from the answer index and replaces the earlier counts. Single
        // question: 3 answers, 1 wrong, so 2 / 3 = 0.6667. Parent: 2 wrong of 2, so 0, which gives
        // 难.
        questionService.refreshQuestionFinishAndWrongCount(refresh);
        single = questionsMapper.queryByNum(singleNum);
        assertThat(single.getFinishCount()).isEqualTo(3);
        assertThat(single.getWrongCount()).isEqualTo(1);
        assertThat(single.getDifficulty()).isEqualByComparingTo("0.6667");
        parent = questionsMapper.queryByNum(materialNum);
        assertThat(parent.getFinishCount()).isEqualTo(2);
        assertThat(parent.getWrongCount()).isEqualTo(2);
        assertThat(parent.getDifficulty()).isEqualByComparingTo("0");
        assertThat(esService.queryByDocId(bizId, material.get(0).getId().toString()).getWrongCount()).isEqualTo(2);
        assertThat(list(hard)).extracting(QuestionView::getNum).containsExactly(materialNum);

        // averages: difficulty levels rounded half up, rates to the given scale
        assertThat(questionService.averageDifficultyType(Lists.newArrayList(1, 2))).isEqualTo(2);
        assertThat(questionService.averageDifficultyType(Lists.newArrayList(1, 1, 2))).isEqualTo(1);
        // The rate average is rounded to the given scale: (0.5 + 0.25) / 2 = 0.375 gives 0.38.
        assertThat(questionService.averageRage(Lists.newArrayList(new BigDecimal("0.5"), new BigDecimal("0.25")), 2))
                .isEqualByComparingTo("0.38");
        // Gives one row per link passed in, two for the single question; with null as the third
        // argument each row has class exam id 0.
        List<KnowledgeStatic> collected = questionService.collectKnowledgeStatic(userId, bizId, null,
                questionKnowledgeRelMapper.queryByQuestionIds(Lists.newArrayList(singleRow.getId())));
        assertThat(collected).hasSize(2).allMatch(row -> row.getClassExamId() == 0L && row.getBizId().equals(bizId));
    }

    @Test
    void numberAndParentLookups() {
        addBoth();
        List<Questions> material = family(materialNum);
        Questions singleRow = questionsMapper.queryByNum(singleNum);
        // The single question maps to its own id, and each sub-question maps to the parent's id.
        Map<Long, Long> id2Parent = questionService.queryId2ParentIdById(ids(Lists.newArrayList(singleRow, material.get(1), material.get(2))));
        assertThat(id2Parent).containsEntry(singleRow.getId(), singleRow.getId())
                .containsEntry(material.get(1).getId(), material.get(0).getId())
                .containsEntry(material.get(2).getId(), material.get(0).getId()).hasSize(3);
        // The unknown number is left out of the map, so it holds two entries.
        Map<String, String> num2Parent = questionService.queryNum2ParentNumByNums(
                Lists.newArrayList(singleNum, material.get(2).getNum(), "no-such-question"));
        assertThat(num2Parent).containsEntry(singleNum, singleNum).containsEntry(material.get(2).getNum(), materialNum).hasSize(2);
        // An empty list and a null list both give an empty map.
        assertThat(questionService.queryId2ParentIdById(Collections.emptyList())).isEmpty();
        assertThat(questionService.queryNum2ParentNumByNums(null)).isEmpty();
    }

    @Test
    void fillAnswerFillExamPaperAndEncode() throws Exception {
        QuestionItem item = new QuestionItem();
        item.setDescription("<p>题干 1+1</p>");
        item.setOptions("[{\"label\":\"<p class=\\\"x\\\">二</p>\"},{\"label\":\"三\"}]");
        item.setAnswer("A");
        item.setExplanation(null);
        item.setAcknowledges(Lists.newArrayList("代数"));
        Map<String, Object> question = new HashMap<>();
        // Together the two calls fill the map. Description and option labels are URL-encoded, and
        // each label gets its letter: inside the first tag when the label starts with one ("<p
        // class…>A.二"), otherwise at the front ("B.三").
        questionService.fillExamPaper(item, question);
        questionService.fillAnswer(item, question);
        assertThat(question.get("description")).isEqualTo(URLEncoder.encode("<p>题干 1+1</p>", "UTF-8"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> options = (List<Map<String, Object>>) question.get("options");
        assertThat(options).extracting(option -> option.get("label")).containsExactly(
                URLEncoder.encode("<p class=\"x\">A.二</p>", "UTF-8"), URLEncoder.encode("B.三", "UTF-8"));
        assertThat(question.get("answer")).isEqualTo("A");
        // A null explanation is stored as an empty string; the answer and the knowledge names are
        // stored as given.
        assertThat(question.get("explanation")).isEqualTo("");
        assertThat(question.get("acknowledges")).isEqualTo(Lists.newArrayList("代数"));
        // Spaces become "+" and "&" becomes "%26"; a blank input gives an empty string, not "+".
        assertThat(questionService.encode("a b&c")).isEqualTo("a+b%26c");
        assertThat(questionService.encode(" ")).isEmpty();
    }

    @Test
    void searchByPictureAndRepairThePictureIndex() throws Exception {
        signInNewBusiness("代数");
        // Two pictures that differ in shade and mark, so a search for one does not match the
        // other.
        String first = storePicture("first.png", 220, 0);
        String second = storePicture("second.png", 40, 1);
        // The first picture sits in the single question's description; the second sits in an
        // option label of a material sub-question.
        String singleNum = questionService.addQuestion(single(item("看图<img src=\"" + first + "\" alt=\"first.png\"/>", "A", 1, knowledge.get(0))));
        QuestionItemDto sub = item("材料小题", "A", 1, knowledge.get(0));
        sub.setOptions("[{\"label\":\"<p><img src=\\\"" + second + "\\\"/></p>\"},{\"label\":\"<p>乙</p>\"}]");
        String materialNum = questionService.addQuestion(material("<p>材料</p>", sub));

        assertThat(searchByPicture(picture(220, 0))).extracting(QuestionView::getNum).containsExactly(singleNum);
        // A match on a sub-question's picture returns its material parent.
        assertThat(searchByPicture(picture(40, 1))).extracting(QuestionView::getNum).containsExactly(materialNum);
        assertThat(searchByPicture(picture(128, 4))).isEmpty();

        // After this the business's pictures are no longer found. fixImageUpload re-indexes only
        // the given question, so the material picture stays missing until fixAllImageUpload runs.
        questionService.fixDeleteImage(bizId);
        assertThat(searchByPicture(picture(220, 0))).isEmpty();
        questionService.fixImageUpload(bizId, questionsMapper.queryByNum(singleNum).getId());
        assertThat(searchByPicture(picture(220, 0))).extracting(QuestionView::getNum).containsExactly(singleNum);
        assertThat(searchByPicture(picture(40, 1))).isEmpty();
        questionService.fixAllImageUpload(bizId);
        assertThat(searchByPicture(picture(40, 1))).extracting(QuestionView::getNum).containsExactly(materialNum);

        // another business finds none of these pictures
        signInNewBusiness("代数");
        questionService.fixAllImageUpload(bizId);
        assertThat(searchByPicture(picture(220, 0))).isEmpty();

        QuestionListMultiFileReq notAPicture = new QuestionListMultiFileReq();
        notAPicture.setReq(new QuestionListQuery());
        // A file that is not an image ends the list call with a BusinessException.
        notAPicture.setFile(new MockMultipartFile("file", "q.txt", "text/plain", "text".getBytes()));
        assertThatThrownBy(() -> questionService.list(notAPicture)).isInstanceOf(BusinessException.class)
                .hasMessageContaining("图片读取异常");
    }

    @Test
    void searchByPictureGivesEachPageOfItsMatches() throws Exception {
        signInNewBusiness("代数");
        String shared = storePicture("shared.png", 90, 2);
        List<String> nums = new ArrayList<>();
        for (String text : new String[] {"看图一", "看图二"}) {
            QuestionItemDto item = item(text, "A", 1, knowledge.get(0));
            // The picture is put into the description only; the option labels keep the plain text.
            item.setDescription(text + "<img src=\"" + shared + "\" alt=\"shared.png\"/>");
            nums.add(questionService.addQuestion(single(item)));
        }
        List<QuestionView> found = new ArrayList<>();
        QuestionListQuery query = new QuestionListQuery();
        query.setPageDto(new PageDto());
        // With a page size of one, each of the two pages must hold a different match.
        query.getPageDto().setPageSize(1);
        for (int page = 1; page <= 2; page++) {
            query.getPageDto().setPageNum(page);
            QuestionListMultiFileReq req = new QuestionListMultiFileReq();
            req.setReq(query);
            req.setFile(new MockMultipartFile("file", "q.png", "image/png", picture(90, 2)));
            found.addAll(questionService.list(req));
        }
        // The check requires no nulls and each number exactly once across the two pages.
        assertThat(found).doesNotContainNull().extracting(QuestionView::getNum).containsExactlyInAnyOrderElementsOf(nums);
    }

    /**
     * Attaching a file switches list from filtering to picture search, with an empty query.
     */
    private List<QuestionView> searchByPicture(byte[] picture) {
        QuestionListMultiFileReq req = new QuestionListMultiFileReq();
        req.setReq(new QuestionListQuery());
        req.setFile(new MockMultipartFile("file", "q.png", "image/png", picture));
        return questionService.list(req);
    }
}
