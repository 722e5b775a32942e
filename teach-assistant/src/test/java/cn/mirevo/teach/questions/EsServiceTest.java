/*
 * Exercises the question search service against a live Elasticsearch index named by the configured
 * prefix plus the business id. Most tests first call index(), which picks a random business and
 * base and writes five documents: single questions, a material question with its sub-question, and
 * one disabled question. ids() maps hits back to these relative ids. Tests then drive list
 * filters, paging, text and similarity search, answer counting with the difficulty derived from
 * it, grouping by difficulty and scrolling. Some also check the index directly through the
 * RestHighLevelClient.
 */
package cn.mirevo.teach.questions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.dto.QuestionDifficultyDto;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.knowledge.dto.DifficultyQuestionCount;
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
import cn.mirevo.teach.assistant.questions.service.EsService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The question index of a business of the test's own (no settings row: 30 answers before the right
 * rate counts, medium from 30% to 70%).
 */
class EsServiceTest extends TeachTestBase {

    @Autowired
    private EsService esService;
    @Autowired
    private RestHighLevelClient client;
    /**
     * Index names are this prefix followed by the business id, as the raw requests below build
     * them.
     */
    @Value("${teach.elasticsearch.questionEsPrefix}")
    private String prefix;

    private final Random random = new Random();
    /**
     * Set by index(), together with base; the tests that use them call index() before anything
     * else.
     */
    private long bizId;
    private long base;
    /**
     * Every document lists KNOWLEDGE plus KNOWLEDGE + its own id. So KNOWLEDGE matches all five
     * documents, KNOWLEDGE + n only document n, and all of them share source exam SOURCE.
     */
    private static final long KNOWLEDGE = 11L;
    private static final long SOURCE = 21L;

    /**
     * A type 2 document puts its text in the material html and leaves the description empty; other
     * types do the reverse. The wrong count is always 0, difficulty comes from a decimal string,
     * and time becomes the update time that orders some queries.
     */
    private QuestionEsModel doc(long id, long parentId, int type, String text, int initDifficulty, int finishCount,
                                String difficulty, long time) {
        QuestionEsModel model = new QuestionEsModel();
        model.setId(base + id);
        model.setBizId(bizId);
        model.setNum("n" + (base + id));
        model.setParentId(base + parentId);
        model.setMaterialSeq(0);
        model.setType(type);
        model.setFullText(text);
        model.setSourceExamId(SOURCE);
        model.setAcknowledgeIds(Lists.newArrayList(KNOWLEDGE, KNOWLEDGE + id));
        model.setInitDifficulty(initDifficulty);
        model.setAnswer("A");
        model.setHtmlMaterial(type == 2 ? "<p>" + text + "</p>" : "");
        model.setHtmlDescription(type == 2 ? "" : "<p>" + text + "</p>");
        model.setDifficulty(new BigDecimal(difficulty));
        model.setEnabled(1);
        model.setFinishCount(finishCount);
        model.setWrongCount(0);
        model.setCreateBy(1L);
        model.setUpdateTime(new Date(time));
        return model;
    }

    /**
     * 1 a single question never answered (hard at first), 2 a single question answered 40 times with
     * a right rate of 0.5, 3 a material question answered 35 times at 0.9 and 4 its sub-question, 5 a
     * deleted single question; the first document carries a whole-number difficulty.
     */
    private List<QuestionEsModel> index() {
        // A random business and base keep each run's index and ids apart. bizId falls between
        // 900,000,000 and 999,999,998, and base between 100,000 and 1,099,999.
        bizId = 900_000_000L + random.nextInt(99_999_999);
        base = 100_000 + random.nextInt(1_000_000);
        // Document 5 repeats document 1's text but is disabled, so text and similarity queries
        // show whether disabled documents are matched.
        QuestionEsModel deleted = doc(5, 5, 1, "三角形的内角和是多少度", 1, 0, "0", 5000);
        deleted.setEnabled(0);
        // Update times, newest first: 5 (5000), 2 (3000), 3 (2000), 4 (1500), 1 (1000).
        List<QuestionEsModel> docs = Lists.newArrayList(
                doc(1, 1, 1, "三角形的内角和是多少度", 3, 0, "0", 1000),
                doc(2, 2, 1, "鸡兔同笼一共有多少只脚", 1, 40, "0.5", 3000),
                doc(3, 3, 2, "阅读下面关于城市人口的材料", 2, 35, "0.9", 2000),
                doc(4, 3, 3, "城市人口增长最快的年份", 2, 35, "0.9", 1500),
                deleted);
        esService.questionBatchInsert(bizId, docs);
        return docs;
    }

    private List<Long> ids(QuestionEsQueryResult result) {
        // A null result list reads as empty; ids come back relative to base.
        return result.getList() == null ? Lists.newArrayList()
                : result.getList().stream().map(model -> model.getId() - base).collect(Collectors.toList());
    }

    private List<Long> ids(List<QuestionEsModel> models) {
        return models.stream().map(model -> model.getId() - base).collect(Collectors.toList());
    }

    @Test
    void fullText() {
        QuestionItemDto first = new QuestionItemDto();
        first.setDescription("<p>第一 问</p>");
        first.setOptions("[{\"label\":\"<p>甲 <b>乙</b></p>\"},{\"label\":\"丙\"}]");
        QuestionItemDto second = new QuestionItemDto();
        second.setDescription("<p>第二问</p>");
        second.setOptions("not json");
        // Tags and whitespace are dropped, and material, each description and each option label
        // are joined in order. Options that are not JSON, as in the second item, add nothing.
        assertThat(esService.getFullText("<div>材 料</div>\n", Lists.newArrayList(first, second)))
                .isEqualTo("材料第一问甲乙丙第二问");
        // Null material and null items give an empty string.
        assertThat(esService.getFullText(null, null)).isEmpty();
    }

    @Test
    void insertReadUpdateAndDelete() throws Exception {
        index();
        // Fetches the index mapping through the low-level client to check that difficulty is
        // stored as double.
        String mapping = org.apache.http.util.EntityUtils.toString(client.getLowLevelClient()
                .performRequest(new org.elasticsearch.client.Request("GET", "/" + prefix + bizId + "/_mapping")).getEntity());
        assertThat(mapping).contains("\"difficulty\":{\"type\":\"double\"}");

        QuestionEsModel first = esService.queryByDocId(bizId, String.valueOf(base + 1));
        assertThat(first.getNum()).isEqualTo("n" + (base + 1));
        assertThat(first.getAcknowledgeIds()).containsExactly(KNOWLEDGE, KNOWLEDGE + 1);
        // An id with no document gives null.
        assertThat(esService.queryByDocId(bizId, "0")).isNull();
        // by ids, newest first; by parent ids, the material question with its sub-question
        assertThat(ids(esService.queryByIds(bizId, Lists.newArrayList(base + 1, base + 2, base + 3)))).containsExactly(2L, 3L, 1L);
        // Document 3 is its own parent, so parent 3 returns the material question and its
        // sub-question 4.
        assertThat(ids(esService.queryByParentIds(bizId, Sets.newHashSet(base + 3)))).containsExactlyInAnyOrder(3L, 4L);

        // an update writes only the fields it carries
        QuestionEsModel change = new QuestionEsModel();
        change.setId(base + 1);
        change.setAnswer("C");
        // Only id and answer are set, and the full text read back below is unchanged.
        esService.questionBatchUpdate(bizId, Lists.newArrayList(change));
        Questions video = new Questions();
        video.setId(base + 2);
        video.setExplanationVideo("http://127.0.0.1/video.mp4");
        // Writes question 2's explanation video from the Questions entity.
        esService.updateVideoUrlByIds(bizId, Lists.newArrayList(video));
        first = esService.queryByDocId(bizId, String.valueOf(base + 1));
        assertThat(first.getAnswer()).isEqualTo("C");
        assertThat(first.getFullText()).isEqualTo("三角形的内角和是多少度");
        assertThat(esService.queryByDocId(bizId, String.valueOf(base + 2)).getExplanationVideo()).isEqualTo("http://127.0.0.1/video.mp4");

        esService.questionDelete(bizId, Lists.newArrayList(base + 1, base + 5));
        // After deleting 1 and 5, only 2 is found among 1, 2 and 5.
        assertThat(ids(esService.queryByIds(bizId, Lists.newArrayList(base + 1, base + 2, base + 5)))).containsExactly(2L);
        // A null business id is refused with a message naming bizId.
        assertThatThrownBy(() -> esService.questionBatchInsert(null, Lists.newArrayList(change))).hasMessageContaining("bizId");
    }

    @Test
    void listQuery() {
        index();
        QuestionEsQuery enabled = new QuestionEsQuery();
        enabled.setEnabled(true);
        // exam mode: single and material questions only, by id
        assertThat(ids(esService.questionListQuery(bizId, enabled))).containsExactly(1L, 2L, 3L);
        enabled.setExamMode(false);
        enabled.setSort(0);
        // Out of exam mode with sort 0, sub-question 4 joins and the order follows update time: 2,
        // 3, 4, 1.
        assertThat(ids(esService.questionListQuery(bizId, enabled))).containsExactly(2L, 3L, 4L, 1L);
        QuestionEsQuery all = new QuestionEsQuery();
        all.setExamMode(false);
        // Without the enabled filter, the disabled 5 is listed too, in id order.
        assertThat(ids(esService.questionListQuery(bizId, all))).containsExactly(1L, 2L, 3L, 4L, 5L);

        QuestionEsQuery paged = new QuestionEsQuery();
        paged.setEnabled(true);
        PageDto page = new PageDto();
        page.setPageNum(2);
        page.setPageSize(2);
        paged.setPageDto(page);
        // Page 2 of size 2 over the three exam-mode hits holds only 3, while the total still
        // counts all 3.
        QuestionEsQueryResult second = esService.questionListQuery(bizId, paged);
        assertThat(ids(second)).containsExactly(3L);
        assertThat(second.getTotalSize()).isEqualTo(3);

        QuestionEsQuery subOnly = new QuestionEsQuery();
        subOnly.setQuestionsTypes(Lists.newArrayList(3));
        // Exam mode drops sub-questions, so asking only for type 3 there gives a null list rather
        // than an empty one.
        assertThat(esService.questionListQuery(bizId, subOnly).getList()).isNull();
        subOnly.setExamMode(false);
        assertThat(ids(esService.questionListQuery(bizId, subOnly))).containsExactly(4L);

        QuestionEsQuery byFields = new QuestionEsQuery();
        byFields.setAcknowledgeIds(Sets.newHashSet(KNOWLEDGE + 2, KNOWLEDGE + 3));
        byFields.setSourceExamIds(Sets.newHashSet(SOURCE));
        // Knowledge ids match if any one is present: KNOWLEDGE + 2 hits document 2 and KNOWLEDGE +
        // 3 hits document 3.
        assertThat(ids(esService.questionListQuery(bizId, byFields))).containsExactly(2L, 3L);
        byFields.setExcludeQuestionsNums(Sets.newHashSet("n" + (base + 2)));
        // Excluding document 2 by its num leaves 3.
        assertThat(ids(esService.questionListQuery(bizId, byFields))).containsExactly(3L);
        QuestionEsQuery byNums = new QuestionEsQuery();
        byNums.setQuestionsNums(Lists.newArrayList("n" + (base + 1), "n" + (base + 2)));
        byNums.setQuestionsIds(Lists.newArrayList(base + 2, base + 3));
        // Nums and ids must both match: nums {1, 2} and ids {2, 3} meet only at 2.
        assertThat(ids(esService.questionListQuery(bizId, byNums))).containsExactly(2L);
        QuestionEsQuery byNum = new QuestionEsQuery();
        byNum.setNum("n" + (base + 3));
        assertThat(ids(esService.questionListQuery(bizId, byNum))).containsExactly(3L);
        QuestionEsQuery otherSource = new QuestionEsQuery();
        otherSource.setSourceExamIds(Sets.newHashSet(SOURCE + 1));
        // An unknown source exam gives no hits.
        assertThat(ids(esService.questionListQuery(bizId, otherSource))).isEmpty();

        // text: a phrase of the full text; the student query highlights the match
        QuestionEsQuery text = new QuestionEsQuery();
        text.setDescriptionQuery("内角和");
        text.setEnabled(true);
        // Document 5 shares the phrase but is disabled, so only 1 is found.
        assertThat(ids(esService.questionListQuery(bizId, text))).containsExactly(1L);
        QuestionEsQuery student = new QuestionEsQuery();
        student.setStuDescQuery("城市人口");
        student.setExamMode(false);
        QuestionEsQueryResult highlighted = esService.questionListQuery(bizId, student);
        // Matches material 3 and its sub-question 4; the second hit's description carries the
        // highlight span.
        assertThat(ids(highlighted)).containsExactly(3L, 4L);
        assertThat(highlighted.getList().get(1).getHtmlDescription()).contains("<span style=\"color: #F4333C\">");

        // difficulty: the initial level below 30 answers, the right rate from then on
        QuestionEsQuery hard = new QuestionEsQuery();
        hard.setEnabled(true);
        hard.setDifficultyQuerys(Lists.newArrayList("难"));
        // Document 1 has 0 answers, under 30, so its initial level 3 counts as hard. Document 2
        // (40 answers at 0.5) is medium and document 3 (35 at 0.9) is easy.
        assertThat(ids(esService.questionListQuery(bizId, hard))).containsExactly(1L);
        hard.setDifficultyQuerys(Lists.newArrayList("中", "易", "未知"));
        // Medium and easy cover 2 and 3; unknown adds none of the enabled documents.
        assertThat(ids(esService.questionListQuery(bizId, hard))).containsExactly(2L, 3L);
        hard.setDifficultyQuerys(Lists.newArrayList("中"));
        // Medium alone gives 2, whose rate of 0.5 lies within 30% to 70%.
        assertThat(ids(esService.questionListQuery(bizId, hard))).containsExactly(2L);
    }

    @Test
    void similarQuestions() {
        index();
        QuestionItemDto item = new QuestionItemDto();
        item.setDescription("<p>三角形内角和是多少</p>");
        item.setOptions("[]");
        QuestionDto question = new QuestionDto();
        question.setQuestionList(Lists.newArrayList(item));
        // The two best matches come back as 1 then 2, with 1 scoring the higher similarity.
        List<MoreLikeThisResult> byMatch = esService.moreLikeThisQuery2(bizId, question, 2);
        assertThat(byMatch).extracting(MoreLikeThisResult::getId).containsExactly(String.valueOf(base + 1), String.valueOf(base + 2));
        assertThat(byMatch.get(0).getSimilarity()).isGreaterThan(byMatch.get(1).getSimilarity());
        List<MoreLikeThisResult> byMoreLikeThis = esService.moreLikeThisQuery(bizId, question, 5);
        // The more-like-this query also ranks 1 first and leaves out the disabled 5, despite its
        // identical text.
        assertThat(byMoreLikeThis).extracting(MoreLikeThisResult::getId).startsWith(String.valueOf(base + 1))
                .doesNotContain(String.valueOf(base + 5));
        // The neighbouring business id gives an empty list.
        assertThat(esService.moreLikeThisQuery2(bizId + 1, question, 1)).isEmpty();
    }

    @Test
    void answerCountsAndDifficulty() {
        index();
        esService.updateByRightIds(bizId, Lists.newArrayList(base + 1));
        // Difficulty is recomputed as (finish − wrong) / finish. Document 1 goes from no answers
        // to 2 with 1 wrong, giving 0.5; document 2 goes from 40/0 to 41/1, giving 40/41.
        esService.updateByWrongIds(bizId, Lists.newArrayList(base + 1, base + 2));
        QuestionEsModel first = esService.queryByDocId(bizId, String.valueOf(base + 1));
        assertThat(first.getFinishCount()).isEqualTo(2);
        assertThat(first.getWrongCount()).isEqualTo(1);
        assertThat(first.getDifficulty()).isEqualByComparingTo("0.5");
        QuestionEsModel second = esService.queryByDocId(bizId, String.valueOf(base + 2));
        assertThat(second.getFinishCount()).isEqualTo(41);
        assertThat(second.getDifficulty().doubleValue()).isCloseTo(40.0 / 41, org.assertj.core.data.Offset.offset(1e-9));

        // Documents 1, 2 and 3 now have finish counts 2, 41 and 35, and threshold 35 returns 2 and
        // 3.
        List<QuestionDifficultyDto> difficult = esService.queryDifficult(bizId, Lists.newArrayList(base + 1, base + 2, base + 3), 35);
        assertThat(difficult).extracting(dto -> dto.getId() - base).containsExactlyInAnyOrder(2L, 3L);
        // An empty id list gives an empty result.
        assertThat(esService.queryDifficult(bizId, Lists.newArrayList(), 0)).isEmpty();

        Questions counted = new Questions();
        counted.setId(base + 1);
        counted.setFinishCount(10);
        counted.setWrongCount(4);
        counted.setDifficulty(new BigDecimal("0.6000"));
        // Counts and difficulty are written as given: 10, 4 and 0.6.
        esService.batchUpdateFinishAndWrongCount(bizId, Lists.newArrayList(counted));
        first = esService.queryByDocId(bizId, String.valueOf(base + 1));
        assertThat(first.getFinishCount()).isEqualTo(10);
        assertThat(first.getDifficulty()).isEqualByComparingTo("0.6");

        // True when any listed knowledge id is present; KNOWLEDGE + 4 sits only on document 4.
        // Unknown ids or an empty set give false.
        assertThat(esService.isExistByKnowledgeIds(bizId, Sets.newHashSet(KNOWLEDGE + 4, 99_999L))).isTrue();
        assertThat(esService.isExistByKnowledgeIds(bizId, Sets.newHashSet(99_999L))).isFalse();
        assertThat(esService.isExistByKnowledgeIds(bizId, Sets.newHashSet())).isFalse();
    }

    @Test
    void groupByDifficultyAndQuestionsOfAKnowledgePoint() {
        index();
        KnowledgeAndSourceExamStatisticReq req = new KnowledgeAndSourceExamStatisticReq();
        req.setBizId(bizId);
        req.setKnowledgeId(KNOWLEDGE);
        req.setSourceExamId(SOURCE);
        // Documents 1, 2 and 3 count; sub-question 4 and disabled 5 do not. Counts are listed
        // easy, medium, hard: single 2 is medium, single 1 is hard by its initial level, and
        // material 3 is easy.
        GroupByKnowledgeAndSourceExamDto grouped = esService.groupByKnowledgeAndSourceExam(req);
        assertThat(grouped.getQuestionCount()).isEqualTo(3);
        assertThat(grouped.getSingleChooseCount()).extracting(DifficultyQuestionCount::getCount).containsExactly(0L, 1L, 1L);
        assertThat(grouped.getMaterialChooseCount()).extracting(DifficultyQuestionCount::getCount).containsExactly(1L, 0L, 0L);
        assertThat(grouped.getMaterialChooseCount()).extracting(DifficultyQuestionCount::getDifficultyName).containsExactly("易", "中", "难");
        req.setExcludeQuestionIds(Lists.newArrayList(base + 1));
        // Excluding 1 removes the hard single question.
        assertThat(esService.groupByKnowledgeAndSourceExam(req).getSingleChooseCount())
                .extracting(DifficultyQuestionCount::getCount).containsExactly(0L, 1L, 0L);
        req.setSourceExamId(null);
        // A missing source exam is refused.
        assertThatThrownBy(() -> esService.groupByKnowledgeAndSourceExam(req)).hasMessageContaining("sourceExamId is null");

        KnowledgeSourceExamScrollReq scroll = new KnowledgeSourceExamScrollReq();
        scroll.setBizId(bizId);
        scroll.setKnowledgeId(KNOWLEDGE);
        scroll.setSourceExamId(SOURCE);
        // Knowledge KNOWLEDGE in source SOURCE yields ids 1, 2 and 3 with their nums.
        QuestionIdEsResult found = esService.queryQuestionNumInKnowledge(scroll);
        assertThat(found.getQuestionIds()).containsExactlyInAnyOrder(base + 1, base + 2, base + 3);
        assertThat(found.getQuestionNums()).contains("n" + (base + 3));
        scroll.setDifficultyType(2);
        // Difficulty type 2 keeps only the medium question 2.
        assertThat(esService.queryQuestionNumInKnowledge(scroll).getQuestionIds()).containsExactly(base + 2);
        scroll.setDifficultyType(null);
        scroll.setQuestionType(3);
        scroll.setExcludeQuestionIds(Lists.newArrayList(base + 2));
        // With question type 3 and question 2 excluded, only the num of 3 is left.
        assertThat(esService.queryQuestionNumInKnowledge(scroll).getQuestionNums()).containsExactly("n" + (base + 3));
    }

    @Test
    void clearScroll() throws Exception {
        index();
        // A raw scroll search over the business index, one hit per page.
        SearchRequest request = new SearchRequest(prefix + bizId).scroll("1m").source(new SearchSourceBuilder().size(1));
        String scrollId = client.search(request, RequestOptions.DEFAULT).getScrollId();
        // One scroll page is fetched to show the scroll id still works before it is cleared.
        client.searchScroll(new SearchScrollRequest(scrollId).scroll("1m"), RequestOptions.DEFAULT);
        esService.clearScroll(scrollId);
        // After clearScroll the same scroll id is rejected with ElasticsearchStatusException.
        assertThatThrownBy(() -> client.searchScroll(new SearchScrollRequest(scrollId).scroll("1m"), RequestOptions.DEFAULT))
                .isInstanceOf(ElasticsearchStatusException.class);
    }
}
