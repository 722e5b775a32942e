/*
 * Keeps one Elasticsearch index of questions per business id and runs the searches, statistics and
 * counter updates over it. Every method builds its index name with getIndexName, so a bizId passed
 * in always selects the index. Every write goes through a bulk request with immediate refresh, so
 * later searches see the change as soon as the call returns. Difficulty filters and statistics
 * read two stored values: questions answered fewer times than DifficultyService's latest answer
 * count use their initDifficulty, and the rest have their stored correct rate in difficulty
 * matched against the configured ranges. Most search methods log a client failure and return an
 * empty result instead of throwing.
 */
package cn.mirevo.teach.assistant.questions.service.impl;

import cn.mirevo.teach.assistant.dao.dto.QuestionDifficultyDto;
import cn.mirevo.teach.assistant.dao.entity.DifficultyDegree;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.difficulty.dto.RangeDto;
import cn.mirevo.teach.assistant.difficulty.service.DifficultyService;
import cn.mirevo.teach.assistant.enums.CompSymbol;
import cn.mirevo.teach.assistant.enums.DifficultyType;
import cn.mirevo.teach.assistant.enums.QuestionType;
import cn.mirevo.teach.assistant.exampaper.dto.QuestionOptionDto;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MoreLikeThisQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EsServiceImpl implements EsService {

    private static final Logger log = LoggerFactory.getLogger(EsServiceImpl.class);

    /**
     * Prefix of every index name; getIndexName appends the bizId to it, so with the default value
     * bizId 12 maps to test_questions_12.
     */
    @Value("${teach.elasticsearch.questionEsPrefix:test_questions_}")
    private String indexNamePrefix;

    /**
     * REST client used by every search and bulk call except moreLikeThisQuery and queryByDocId,
     * which go through transportClient.
     */
    @Autowired
    private RestHighLevelClient client;

    @Autowired
    private TransportClient transportClient;

    /**
     * Supplies the per-business difficulty ranges, the latest minimum answer count and the
     * difficulty degree that the difficulty filters and statistics are built from.
     */
    @Autowired
    private DifficultyService difficultyService;

    /**
     * A null bizId gives a name ending in "null"; the write methods that need a real index check
     * bizId before this is reached.
     */
    private String getIndexName(Long bizId) {
        return indexNamePrefix + bizId;
    }

    /**
     * Builds the text that similarity searches match against the fullText field: the stripped
     * material comes first, then for each item its stripped description followed by the stripped
     * label of each option, all joined with no separator. For example material "<p>A B</p>" with
     * one item "Q" and options "x" and "y" gives "ABQxy". A null or empty item list adds nothing
     * after the material.
     */
    @Override
    public String getFullText(String material, List<QuestionItemDto> questionItemDtoList) {
        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtils.isNotBlank(material)) {
            stringBuilder.append(plainText(material));
        }

        if (CollectionUtils.isNotEmpty(questionItemDtoList)) {
            for (QuestionItemDto questionItemDto : questionItemDtoList) {
                stringBuilder.append(plainText(questionItemDto.getDescription()));

                // Options are stored as a JSON array string; if one item's options fail to parse,
                // the error is logged and that item keeps only its description, while the
                // remaining items are still processed.
                try {
                    List<QuestionOptionDto> options = JacksonUtil.str2List(questionItemDto.getOptions(), QuestionOptionDto.class);
                    for (QuestionOptionDto option : options) {
                        stringBuilder.append(plainText(option.getLabel()));
                    }
                } catch (IOException e) {
                    log.error("parse json array with error", e);
                }
            }
        }
        log.info("fullText:{}", stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Turns rich text into a compact string by removing tags and then all whitespace; null becomes
     * "". A string that is blank at the start is returned unchanged, so "  " stays "  ".
     */
    private static String plainText(String str) {
        if (StringUtils.isNotBlank(str)) {
            // The reluctant pattern removes each tag on its own, so "<b>x</b>" becomes "x" rather
            // than everything from the first "<" to the last ">" being removed.
            str = str.replaceAll("<.+?>", "");
        }

        // Checked again because removing tags can leave a blank string; such a string skips this
        // step and keeps its whitespace, so "<p> </p>" ends as " ".
        if (StringUtils.isNotBlank(str)) {
            str = str.replaceAll("\\s", "");
        }

        if (Objects.isNull(str)) {
            str = "";
        }
        return str;
    }

    //test
    public static void main(String[] args) {
        // Prints plainText of sample rich-text and multi-line question texts, showing tags, inline
        // styles, images and line breaks being removed.
        System.out.println(plainText("<p><span style=\"font-family: 宋体;\">为了</span><span style=\"font-family: 宋体;\"><strong>美化城市</strong></span><span style=\"font-family: 宋体;\">，市政部门准备</span><span style=\"font-family: 宋体;\"><u>将某地的矩形</u></span><span style=\"font-family: 宋体;\">花坛进行造型改良，</span><span style=\"font-family: 宋体;\"><strong>改良图案</strong></span><span style=\"font-family: 宋体;\">如下，阴影部分种植杜鹃花，其余部分种植普通绿植。已知该矩形花坛的长为</span><u>16</u><span style=\"font-family: 宋体;\">米，宽为</span>10<span style=\"font-family: 宋体;\">米，且</span>EFGH<span style=\"font-family: 宋体;\">分别为各边的中点，那么杜鹃花的种植面积为多少平方米？</span><img src=\"https://assets.example/scrm/outsideUpload/20230920/48b213a4-a5aa-43ea-ab67-3f13f2c19bf4.png\" alt=\"1111.png\" data-href=\"https://assets.example/scrm/outsideUpload/20230920/48b213a4-a5aa-43ea-ab67-3f13f2c19bf4.png\" style=\"width: 231.00px;height: 143.83px;\"/></p>"));
        System.out.println(plainText("<p>带图片的题目</p><p><img src=\"https://assets.example/scrm/outsideUpload/20230921/24f93dea-9001-4fb1-8382-93d3ac2c4a64.png\" alt=\"材料题目.png\" data-href=\"https://assets.example/scrm/outsideUpload/20230921/24f93dea-9001-4fb1-8382-93d3ac2c4a64.png\" style=\"width: 100%;\"/></p>"));
        System.out.println(plainText("<p><span style=\"color: rgb(51, 51, 51); background-color: white;\">2015~2020</span><span style=\"color: rgb(51, 51, 51); background-color: white; font-family: 宋体;\">年，经济发展新动能总指数值增速不到</span><span style=\"color: rgb(51, 51, 51); background-color: white;\">30%</span><span style=\"color: rgb(51, 51, 51); background-color: white; font-family: 宋体;\">的年份有几个？</span></p>"));
        System.out.println(plainText("党的二十大通过的党章修正案，共修改50处，其中总纲部分的修改37处，条文部分的修改13处，以下关于本次修改的表述正确的有几项\n" +
                "①习近平新时代中国特色社会主义思想是当代中国马克思主义、二十一世纪马克思主义，是\n" +
                "中华文化和中国精神的时代精华\n" +
                "②改革开放以来我们取得一切成绩和进步的原因中增加了“发扬斗争精神，增强斗争本领”\n" +
                "的表述\n" +
                "③完善了基本经济制度，公有制为主体、多种所有制经济共同发展，按劳分配为主体、多种\n" +
                "分配方式并存，社会主义市场经济体制是我国的基本经济制度\n" +
                "④在党的基层组织一章，着眼加强医院党的建设工作的实际需要，将医院明确列入第三十条\n" +
                "第一款规定的基层单位类型"));
        System.out.println(plainText("<p><span style=\"color: rgb(0, 0, 0); font-family: 宋体;\">国家追索流失文物离不开综合国力全面提升 是正确答案</span></p>"));
    }

    /**
     * Finds up to topN questions whose fullText resembles the text built from the question's
     * material and items, ordered by score from highest down. The score is stored raw as
     * similarity, not scaled to any fixed range. This path uses transportClient and, unlike
     * moreLikeThisQuery2, lets client exceptions propagate to the caller.
     */
    @Override
    public List<MoreLikeThisResult> moreLikeThisQuery(Long bizId, QuestionDto questionDto, int topN) {
        log.info("moreLikeThisQuery with bizId={}, questionDto={}, topN={}", bizId, questionDto, topN);
        // Only the literal text is used as the like input, with no existing documents as input.
        // minTermFreq and minDocFreq of 1 let a term count even if it appears once in the text and
        // in only one indexed document, which matters for short question texts.
        MoreLikeThisQueryBuilder builder = QueryBuilders
                .moreLikeThisQuery(new String[]{"fullText"}, new String[]{getFullText(questionDto.getMaterial(), questionDto.getQuestionList())}, null)
                .minTermFreq(1)
                .minDocFreq(1);

        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("enabled", 1));

        // The enabled filter is a post filter, so it narrows the returned hits to enabled
        // questions without changing their scores.
        SearchResponse searchResponse = transportClient.prepareSearch(getIndexName(bizId))
                .setPostFilter(boolQueryBuilder)
                .setQuery(builder)
                .setSize(topN)
                .addSort("_score", SortOrder.DESC)
                .get();

        //无结果
        if (Objects.isNull(searchResponse)) {
            return Lists.newArrayList();
        }

        //无结果
        if (searchResponse.getHits().getHits().length == 0) {
            return Lists.newArrayList();
        }

        List<MoreLikeThisResult> list = Lists.newArrayList();
        // Each hit's document id becomes the result id; the list keeps the score order of the
        // response.
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            MoreLikeThisResult moreLikeThisResult = new MoreLikeThisResult();
            String id = hit.getId();
            float score = hit.getScore();
            moreLikeThisResult.setSimilarity(score);
            moreLikeThisResult.setId(id);
            list.add(moreLikeThisResult);
        }

        return list;
    }

    /**
     * Same contract as moreLikeThisQuery but ranks with a plain match query on fullText through
     * the REST client. Here the enabled check is part of the bool query. A client exception is
     * logged and gives an empty list.
     */
    @Override
    public List<MoreLikeThisResult> moreLikeThisQuery2(Long bizId, QuestionDto questionDto, int topN) {
        log.info("moreLikeThisQuery with bizId={}, questionDto={}, topN={}", bizId, questionDto, topN);

        // Both clauses are must, so a document must be enabled and match at least one analysed
        // term of the built text; its score comes from the match clause.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("enabled", 1))
                .must(QueryBuilders.matchQuery("fullText", getFullText(questionDto.getMaterial(), questionDto.getQuestionList())));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(topN);
        searchSourceBuilder.sort("_score", SortOrder.DESC);

        String index = getIndexName(bizId);
        SearchRequest searchRequest = new SearchRequest(index);
        // Every request in this class targets the single mapping type "doc", the same type the
        // write methods index into.
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("moreLikeThisQuery2 esParam :{}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("moreLikeThisQuery2 result error:", e);
            return Lists.newArrayList();
        }

        //无结果
        if (Objects.isNull(searchResponse)) {
            log.warn("searchResponse is null");
            return Lists.newArrayList();
        }

        //无结果
        if (searchResponse.getHits().getHits().length == 0) {
            return Lists.newArrayList();
        }

        List<MoreLikeThisResult> list = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            MoreLikeThisResult moreLikeThisResult = new MoreLikeThisResult();
            String id = hit.getId();
            float score = hit.getScore();
            moreLikeThisResult.setSimilarity(score);
            moreLikeThisResult.setId(id);
            list.add(moreLikeThisResult);
        }

        return list;
    }

    /**
     * Fetches one question by document id. A missing document returns null; a stored source that
     * cannot be parsed into QuestionEsModel is rethrown as an unchecked exception.
     */
    @Override
    public QuestionEsModel queryByDocId(Long bizId, String docId) {
        log.info("queryByDocId with bizId={}, docId={}", bizId, docId);
        GetResponse response = transportClient.prepareGet(getIndexName(bizId), "doc", docId)
                .get();

        if (response.isExists()) {
            try {
                return JacksonUtil.str2Obj(response.getSourceAsString(), QuestionEsModel.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Indexes each model under its own id as the document id, so inserting an existing id replaces
     * the whole stored document. A null bizId fails fast; a null or empty list returns without a
     * request. A transport failure is logged and swallowed, and per-item failures are only logged,
     * so callers are never told that a document was not written.
     */
    @Override
    public void questionBatchInsert(Long bizId, List<QuestionEsModel> list) {
        log.info("batchInsert question with bizId={}, listSize={}", bizId, CollectionUtils.size(list));
        Preconditions.checkNotNull(bizId, "bizId can't be null");

        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        long startTime = System.currentTimeMillis();
        BulkRequest bulkRequest = new BulkRequest();
        for (QuestionEsModel model : list) {
            Map<String, Object> map = JacksonUtil.toMap(model);
            // model.getId() must be non-null; a null id fails with a NullPointerException before
            // any request is sent.
            IndexRequest indexRequest = new IndexRequest(getIndexName(bizId), "doc", model.getId().toString());
            indexRequest.source(map, XContentType.JSON);
            bulkRequest.add(indexRequest);
        }
        // IMMEDIATE refresh makes the new documents searchable as soon as the bulk call returns,
        // at the cost of a refresh per call.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        log.info("batchInsert question size={}", CollectionUtils.size(list));
        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse;
        try {
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk insert questionEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("bulk insert questionEsModel response:{}", bulkResponse.status());
        // A bulk response can report success overall while single items fail, so each item is
        // checked and failures are logged with their id.
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk insert questionEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("insert questionEs waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}",
                System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(list));
    }

    /**
     * Deletes one document per id in a single bulk request. A null bizId fails fast and a null or
     * empty collection sends nothing. Deleting an id that is not indexed is not treated as an
     * error here.
     */
    @Override
    public void questionDelete(Long bizId, Collection<Long> ids) {
        log.info("batchDelete question with bizId={}, ids={}", bizId, ids);
        Preconditions.checkNotNull(bizId, "bizId can't be null");
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        long startTime = System.currentTimeMillis();
        BulkRequest bulkRequest = new BulkRequest();
        for (Long id : ids) {
            bulkRequest.add(new DeleteRequest(getIndexName(bizId), "doc", id.toString()));
        }
        // Refresh right away so searches issued after this call no longer return the deleted
        // questions.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        log.info("batchDelete question size={}", CollectionUtils.size(ids));
        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse;
        try {
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk delete questionEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("bulk delete questionEsModel response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk delete questionEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("delete question waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}",
                System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(ids));
    }

    /**
     * Partially updates each question by id, merging the given fields into the stored document.
     * Unlike questionBatchInsert there is no bizId check, and there is no upsert, so an id missing
     * from the index shows up only as a logged item failure.
     */
    @Override
    public void questionBatchUpdate(Long bizId, List<QuestionEsModel> list) {
        log.info("batchUpdate question with bizId={}, listSize={}", bizId, CollectionUtils.size(list));

        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        long startTime = System.currentTimeMillis();
        BulkRequest bulkRequest = new BulkRequest();
        for (QuestionEsModel model : list) {
            UpdateRequest updateRequest = new UpdateRequest(getIndexName(bizId), "doc", model.getId().toString());
            Map<String, Object> map = JacksonUtil.toMap(model);
            // Null-valued fields are dropped before sending, so a null in the model leaves the
            // stored value as it is; this method cannot clear a field.
            updateRequest.doc(Maps.filterValues(map, Objects::nonNull), XContentType.JSON);
            // When another write changes the document between read and write, the update is
            // retried up to three times before the item is reported as failed.
            updateRequest.retryOnConflict(3);
            bulkRequest.add(updateRequest);
        }
        log.info("batchUpdate question size={}", CollectionUtils.size(list));
        long buildRequestTime = System.currentTimeMillis();
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse bulkResponse;
        try {
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk update questionEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("bulk update questionEsModel response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk update questionEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("update question waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}",
                System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(list));

    }

    /**
     * @param esQuery 查询条件
     */
    @Override
    public QuestionEsQueryResult questionListQuery(Long bizId, QuestionEsQuery esQuery) {
        log.info("questionListQuery with bizId={}, esQuery={}", bizId, esQuery);

        // Returned as is on early exits, so a caller can receive it with no list set and an unset
        // total.
        QuestionEsQueryResult result = new QuestionEsQueryResult();

        // Each later condition is added as another must clause, so all supplied filters are
        // combined with AND.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId));

        // A null enabled flag means both enabled and disabled questions match; true maps to 1 and
        // false to 0 as stored.
        if (Objects.nonNull(esQuery.getEnabled())) {
            queryBuilder.must(QueryBuilders.termQuery("enabled", esQuery.getEnabled() ? 1 : 0));
        }

        //描述模糊查询
        if (StringUtils.isNotBlank(esQuery.getDescriptionQuery())) {
            // The user text is wrapped as "\"*text*\"", a quoted phrase with wildcards, and parsed
            // by query_string against fullText. The text is escaped first, so characters that
            // query_string treats as syntax are searched as they are.
            BoolQueryBuilder descriptionQueryBuilder = QueryBuilders.boolQuery()
                    .must(QueryBuilders.queryStringQuery("\"*" + QueryParser.escape(esQuery.getDescriptionQuery()) + "*\"").defaultField("fullText"));

            queryBuilder.must(descriptionQueryBuilder);
        }

        //题目数字id
        if (StringUtils.isNotBlank(esQuery.getNum())) {
            BoolQueryBuilder numQueryBuilder = QueryBuilders.boolQuery();
            // Exact match on the unanalysed num value, so a partial number does not match.
            numQueryBuilder.must(QueryBuilders.termsQuery("num.keyword", esQuery.getNum()));
            queryBuilder.must(numQueryBuilder);
        }

        //描述模糊查询-短语匹配
        if (StringUtils.isNotBlank(esQuery.getStuDescQuery())) {
            // The text must appear as a phrase in the material or the description, and at least
            // one of the two must match; the same fields are highlighted further down.
            BoolQueryBuilder descriptionQueryBuilder = QueryBuilders.boolQuery()
                    .should(QueryBuilders.matchPhraseQuery("htmlMaterial", esQuery.getStuDescQuery()))
                    .should(QueryBuilders.matchPhraseQuery("htmlDescription", esQuery.getStuDescQuery()))
                    .minimumShouldMatch(1);

            queryBuilder.must(descriptionQueryBuilder);
        }

        //试题难度查询
        if (CollectionUtils.isNotEmpty(esQuery.getDifficultyQuerys())) {
            // Descriptions that DifficultyType does not recognise are dropped; the remaining
            // numeric values drive both branches of the difficulty filter.
            Set<Integer> difficultyIntegers = esQuery.getDifficultyQuerys().stream()
                    .map(DifficultyType::getByDesc)
                    .filter(Objects::nonNull)
                    .map(DifficultyType::getValue)
                    .collect(Collectors.toSet());

            BoolQueryBuilder multiShouldBuilder = QueryBuilders.boolQuery();
            // Ranges and the answer threshold are read per business, so two businesses can bucket
            // the same stored correct rate differently.
            List<RangeDto> rangeDtoList = difficultyService.listRange(bizId);
            Integer minAnswerCount = difficultyService.getLatestAnswerCount(bizId);

            BoolQueryBuilder fewAnswersQueryBuilder = QueryBuilders.boolQuery();
            // Questions answered fewer than minAnswerCount times have no reliable correct rate
            // yet, so they match by their preset initDifficulty instead.
            fewAnswersQueryBuilder.must(QueryBuilders.rangeQuery("finishCount").lt(minAnswerCount))
                    .must(QueryBuilders.termsQuery("initDifficulty", difficultyIntegers));

            // Ranges are stored as percentages while the indexed difficulty is a rate between 0
            // and 1, so each bound is divided by 100 before use.
            BigDecimal hundred = new BigDecimal(100.0);
            //将1分割成 l1=(gte/lte)值 <= d <= (gte/lte)值=l2
            BoolQueryBuilder enoughAnswersQueryBuilder = QueryBuilders.boolQuery();
            // This branch and the few-answers branch split on the same threshold, so each question
            // is judged by exactly one of them.
            enoughAnswersQueryBuilder.must(QueryBuilders.rangeQuery("finishCount").gte(minAnswerCount));

            BoolQueryBuilder difficultyRangesQueryBuilder = QueryBuilders.boolQuery();
            rangeDtoList.stream().filter(a -> difficultyIntegers.contains(a.getDifficultyType())).forEach(dto -> {
                // Dividing by 100 always gives a finite decimal, so divide without a scale cannot
                // throw here; for example a left bound of 60 becomes 0.6.
                BigDecimal left = dto.getLeft().divide(hundred);
                BigDecimal right = dto.getRight().divide(hundred);

                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("difficulty");
                // A left symbol that is neither greater-than form leaves the lower bound open, and
                // the same holds for the right bound below.
                if (Objects.equals(dto.getLeftSymbol(), CompSymbol.GREATER_THEN)) {
                    rangeQueryBuilder.gt(left.doubleValue());
                } else if (Objects.equals(dto.getLeftSymbol(), CompSymbol.GREATER_THEN_EQUAL)) {
                    rangeQueryBuilder.gte(left.doubleValue());
                }

                // For example a range with left 60 GREATER_THEN_EQUAL and right 80 LESS_THEN
                // becomes difficulty >= 0.6 and < 0.8.
                if (Objects.equals(dto.getRightSymbol(), CompSymbol.LESS_THEN)) {
                    rangeQueryBuilder.lt(right.doubleValue());
                } else if (Objects.equals(dto.getRightSymbol(), CompSymbol.LESS_THEN_EQUAL)) {
                    rangeQueryBuilder.lte(right.doubleValue());
                }

                difficultyRangesQueryBuilder.should(rangeQueryBuilder);
            });

            // The difficulty must fall in at least one range of the selected types; ranges of
            // types that were not selected are never added.
            difficultyRangesQueryBuilder.minimumShouldMatch(1);
            enoughAnswersQueryBuilder.must(difficultyRangesQueryBuilder);
            // A question matches if either branch matches, so with a threshold of 5 a question
            // answered 3 times is judged by initDifficulty and one answered 10 times by its rate.
            multiShouldBuilder.should(fewAnswersQueryBuilder)
                    .should(enoughAnswersQueryBuilder)
                    .minimumShouldMatch(1);
            queryBuilder.must(multiShouldBuilder);
        }

        //排除的试题id
        if (CollectionUtils.isNotEmpty(esQuery.getExcludeQuestionsNums())) {
            // Excluded numbers are removed with mustNot, so they are dropped even when another
            // filter lists them.
            queryBuilder.mustNot(QueryBuilders.termsQuery("num.keyword", esQuery.getExcludeQuestionsNums()));
        }

        //查询的题目类型：考试/测验 只查询单选题和材料题，普通的查询单选题，材料题和材料子题
        List<Integer> availableQuestionTypes;
        // Exam mode leaves out material sub-questions; other queries also return them.
        if (esQuery.isExamMode()) {
            availableQuestionTypes = Lists.newArrayList(QuestionType.SINGLE.getType(), QuestionType.MATERIAL.getType());
        } else {
            availableQuestionTypes = Lists.newArrayList(QuestionType.SINGLE.getType(), QuestionType.MATERIAL.getType(), QuestionType.MATERIAL_SINGLE.getType());
        }

        //指定筛选的题目类型
        if (CollectionUtils.isNotEmpty(esQuery.getQuestionsTypes())) {
            // Requested types are limited to the ones allowed for the mode; for example asking for
            // only sub-questions in exam mode gives an empty intersection and the empty result is
            // returned without querying.
            Collection<Integer> finalQuestionTypes = CollectionUtils.intersection(availableQuestionTypes, esQuery.getQuestionsTypes());
            if (!CollectionUtils.isNotEmpty(finalQuestionTypes)) {
                return result;
            }
            queryBuilder.must(QueryBuilders.termsQuery("type", finalQuestionTypes));
        } else {
            queryBuilder.must(QueryBuilders.termsQuery("type", availableQuestionTypes));
        }

        //关联的知识点
        if (CollectionUtils.isNotEmpty(esQuery.getAcknowledgeIds())) {
            // A question matches if it is linked to any one of the given knowledge ids.
            queryBuilder.must(QueryBuilders.termsQuery("acknowledgeIds", esQuery.getAcknowledgeIds()));
        }

        //来源考试id
        if (CollectionUtils.isNotEmpty(esQuery.getSourceExamIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("sourceExamId", esQuery.getSourceExamIds()));
        }

        //指定待查询的试题数字id
        if (CollectionUtils.isNotEmpty(esQuery.getQuestionsNums())) {
            queryBuilder.must(QueryBuilders.termsQuery("num.keyword", esQuery.getQuestionsNums()));
        }

        //指定待查询的试题id
        if (CollectionUtils.isNotEmpty(esQuery.getQuestionsIds())) {
            // Filters on the stored id field, whereas the number filters above use num.
            queryBuilder.must(QueryBuilders.termsQuery("id", esQuery.getQuestionsIds()));
        }

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);

        // Highlighting is only requested for the phrase search, and only on the two fields that
        // search covers.
        if (StringUtils.isNotBlank(esQuery.getStuDescQuery())) {
            // 高亮
            HighlightBuilder highlightBuilder = new HighlightBuilder()
                    .field("htmlMaterial")
                    .field("htmlDescription")
                    .preTags("<span style=\"color: #F4333C\">")
                    .postTags("</span>")

                    .numOfFragments(0);
            // With zero fragments the whole field value is returned with each match wrapped in the
            // span, rather than short excerpts.
            searchSourceBuilder.highlighter(highlightBuilder);
        }

        //查询的页码
        if (Objects.nonNull(esQuery.getPageDto())) {
            // Paging uses from and size; Elasticsearch by default rejects from plus size above
            // 10000.
            searchSourceBuilder.size(esQuery.getPageDto().getPageSize());
            searchSourceBuilder.from(esQuery.getPageDto().getOffset());
        } else {
            // Without paging all results up to 10000 are requested in one response.
            searchSourceBuilder.size(10000);
        }

        //排序
        if (Objects.equals(0, esQuery.getSort())) {
            // Only an explicit sort value of 0 orders by newest update; null or any other value
            // orders by id ascending.
            searchSourceBuilder.sort("updateTime", SortOrder.DESC);
        } else {
            searchSourceBuilder.sort("id", SortOrder.ASC);
        }

        String index = getIndexName(bizId);
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("questionQuestionListQuery esParam :{}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("questionQuestionListQuery result error:", e);
            return result;
        }

        //无结果
        if (Objects.isNull(searchResponse)) {
            log.warn("searchResponse is null");
            return result;
        }

        // The total counts every match, not just this page, and is narrowed to int for the result.
        result.setTotalSize((int) searchResponse.getHits().getTotalHits());
        List<QuestionEsModel> list = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits()) {
            String sourceAsString = hit.getSourceAsString();

            JSONObject map = JSONObject.parseObject(sourceAsString);
            // Highlighted text replaces the field value in the parsed source before mapping, so
            // htmlMaterial and htmlDescription come back with the span markup around matches.
            if (MapUtils.isNotEmpty(hit.getHighlightFields())) {
                hit.getHighlightFields().forEach((fieldName, highlightField) -> {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (Text fragment : highlightField.getFragments()) {
                        stringBuilder.append(fragment.string());
                    }
                    map.put(fieldName, stringBuilder.toString());
                });
            }

            // The merged JSON, highlights included, is converted into the model; hits keep the
            // order of the sort chosen above.
            QuestionEsModel questionEsModel = map.toJavaObject(QuestionEsModel.class);
            list.add(questionEsModel);
        }
        result.setList(list);
        return result;
    }

    /**
     * Loads the stored documents for the given ids, newest update first. Ids that are not indexed
     * are simply missing from the list. A client failure is logged and gives an empty list.
     */
    @Override
    public List<QuestionEsModel> queryByIds(Long bizId, Collection<Long> ids) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("id", ids));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // The page size equals the number of ids, so one request can return every match when each
        // id appears in one document.
        searchSourceBuilder.size(CollectionUtils.size(ids));
        searchSourceBuilder.sort("updateTime", SortOrder.DESC);

        String index = getIndexName(bizId);
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        log.info("queryByIds searchRequest: {}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryByIds: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        if (searchResponse == null) {
            log.info("queryByIds: searchResponse is null, bizId:{}, ids size:{}", bizId, CollectionUtils.size(ids));
            return Lists.newArrayList();
        }

        List<QuestionEsModel> result = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits()) {
            String sourceAsString = hit.getSourceAsString();

            // Parsed with fastjson rather than Jackson, as in questionListQuery and
            // queryByParentIds.
            QuestionEsModel questionEsModel = JSON.parseObject(sourceAsString, QuestionEsModel.class);
            result.add(questionEsModel);
        }

        return result;
    }

    /**
     * Reports whether any question of the business is linked to at least one of the knowledge ids.
     * A null or empty set returns false without a search.
     */
    @Override
    public boolean isExistByKnowledgeIds(Long bizId, Set<Long> knowledgeIds) {
        log.info("isExistKnowledgeIds: bizId:{}, knowledgeIds:{}", bizId, knowledgeIds);
        if (CollectionUtils.isEmpty(knowledgeIds)) {
            log.warn("isExistKnowledgeIds: 输入参数错误, bizId:{}, knowledgeIds:{}", bizId, knowledgeIds);
            return false;
        }

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termsQuery("acknowledgeIds", knowledgeIds));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        // Only the total hit count is read, so a single hit is enough to fetch.
        sourceBuilder.size(1);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(sourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("isExistKnowledgeIds: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        // A failed search also returns false, so callers cannot tell an error from no linked
        // questions.
        if (searchResponse == null) {
            log.info("isExistKnowledgeIds: searchResponse is null, bizId:{}, knowledgeIds:{}", bizId, knowledgeIds);
            return false;
        }

        return searchResponse.getHits().getTotalHits() > 0;
    }

    /**
     * Records one correct answer for each id: the shared script adds one to finishCount and
     * recomputes difficulty as the correct rate 1 - wrongCount / finishCount. For example
     * finishCount 4 and wrongCount 1 become 5 and 0.8. A listed id that is not indexed fails as a
     * logged item, since there is no upsert.
     */
    @Override
    public void updateByRightIds(Long bizId, Collection<Long> ids) {
        log.info("updateByRightIds with bizId={}, ids={}", bizId, ids);
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        long startTime = System.currentTimeMillis();
        //根据做题次数和错误次数计算正确率，存入difficulty
        Script script = new Script("ctx._source.finishCount += 1;" +
                "def result = 1 - (ctx._source.wrongCount * 1.0 / ctx._source.finishCount * 1.0);" +
                "ctx._source.difficulty = result;");
        // The same Script object serves every id in the batch; the multiplications by 1.0 make the
        // division floating point, so 1 / 5 gives 0.2 rather than 0.
        BulkRequest bulkRequest = new BulkRequest();
        for (Long id : ids) {
            UpdateRequest updateRequest = new UpdateRequest(getIndexName(bizId), "doc", id.toString());
            updateRequest.script(script);
            bulkRequest.add(updateRequest);
        }
        log.info("updateByRightIds question size={}", CollectionUtils.size(ids));
        long buildRequestTime = System.currentTimeMillis();
        // No retryOnConflict is set here, unlike questionBatchUpdate, so a version conflict during
        // the script update is reported only as a logged item failure.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse bulkResponse;
        try {
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk update questionEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("updateByRightIds response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk update questionEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("update question waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}",
                System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(ids));
    }

    /**
     * Records one wrong answer for each id: both finishCount and wrongCount go up by one before
     * the rate is recomputed. For example finishCount 4 and wrongCount 1 become 5 and 2, giving
     * difficulty 1 - 2 / 5 = 0.6.
     */
    @Override
    public void updateByWrongIds(Long bizId, Collection<Long> ids) {
        log.info("updateByWrongIds with bizId={}, ids={}", bizId, ids);
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        long startTime = System.currentTimeMillis();
        //根据做题次数和错误次数计算正确率，存入difficulty
        Script script = new Script("ctx._source.finishCount += 1;" +
                "ctx._source.wrongCount += 1;" +
                "def result = 1 - (ctx._source.wrongCount * 1.0 / ctx._source.finishCount * 1.0);" +
                "ctx._source.difficulty = result;");
        // An id listed twice adds two update requests, so that question is counted twice.
        BulkRequest bulkRequest = new BulkRequest();
        for (Long id : ids) {
            UpdateRequest updateRequest = new UpdateRequest(getIndexName(bizId), "doc", id.toString());
            updateRequest.script(script);
            bulkRequest.add(updateRequest);
        }
        log.info("updateByWrongIds question size={}", CollectionUtils.size(ids));
        long buildRequestTime = System.currentTimeMillis();
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse bulkResponse;
        try {
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk update questionEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("updateByWrongIds response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk update questionEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("update question waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}",
                System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(ids));
    }

    /**
     * Returns counters and the stored correct rate for those of the given ids answered at least
     * minFinishCount times; ids below the threshold or not indexed are absent. An empty id
     * collection returns an empty list without a search.
     */
    @Override
    public List<QuestionDifficultyDto> queryDifficult(Long bizId, Collection<Long> ids, Integer minFinishCount) {
        log.info("queryDifficult with ids={}, minFinishCount={}", ids, minFinishCount);
        if (CollectionUtils.isEmpty(ids)) {
            return Lists.newArrayList();
        }

        // gte means a question answered exactly minFinishCount times is included.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("id", ids))
                .must(QueryBuilders.rangeQuery("finishCount").gte(minFinishCount));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        sourceBuilder.size(CollectionUtils.size(ids));
        // Only the four fields copied into the result are fetched, which keeps each hit small.
        sourceBuilder.fetchSource(new String[]{"id", "difficulty", "finishCount", "wrongCount"}, null);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(sourceBuilder);
        log.info("queryDifficult esParam:{}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryDifficult: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        if (searchResponse == null) {
            log.info("queryDifficult: searchResponse is null, bizId:{}, ids:{}, minFinishCount:{}", bizId, ids, minFinishCount);
            return Lists.newArrayList();
        }

        List<QuestionDifficultyDto> list = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            QuestionEsModel model;
            try {
                // A hit that cannot be parsed is logged and skipped, so the result can hold fewer
                // entries than the matching hits.
                model = JacksonUtil.str2Obj(hit.getSourceAsString(), QuestionEsModel.class);
            } catch (IOException e) {
                log.error("parse json with error", e);
                continue;
            }

            QuestionDifficultyDto dto = new QuestionDifficultyDto();
            dto.setDifficulty(model.getDifficulty());
            dto.setId(model.getId());
            dto.setFinishCount(model.getFinishCount());
            dto.setWrongCount(model.getWrongCount());
            list.add(dto);
        }

        return list;
    }

    /**
     * 知识点+来源考试统计
     * @param req 请求参数
     */
    @Override
    public GroupByKnowledgeAndSourceExamDto groupByKnowledgeAndSourceExam(KnowledgeAndSourceExamStatisticReq req) {
        log.info("groupByKnowledgeAndSourceExam with req={}", req);
        // validate runs before any other request field is read.
        req.validate();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        //构建查询条件
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(QueryBuilders.termQuery("enabled", 1));//仅启用状态
        queryBuilder.must(QueryBuilders.termsQuery("type", Lists.newArrayList(QuestionType.SINGLE.getType(), QuestionType.MATERIAL.getType())));//仅单选题和材料题

        if (Objects.nonNull(req.getKnowledgeId())) {
            queryBuilder.must(QueryBuilders.termQuery("acknowledgeIds", req.getKnowledgeId()));
        }
        if (Objects.nonNull(req.getSourceExamId())) {
            queryBuilder.must(QueryBuilders.termQuery("sourceExamId", req.getSourceExamId()));
        }
        // Excluded questions are matched by id, not by number.
        if (CollectionUtils.isNotEmpty(req.getExcludeQuestionIds())) {
            queryBuilder.mustNot(QueryBuilders.termsQuery("id", req.getExcludeQuestionIds()));
        }
        searchSourceBuilder.query(queryBuilder);

        // Both values are read per business and passed as script parameters, so the script source
        // stays the same for every request.
        Integer minAnswerCount = difficultyService.getLatestAnswerCount(req.getBizId());
        DifficultyDegree difficultyDegree = difficultyService.getDifficultyDegree(req.getBizId());
        Map<String, Object> scriptParams = new HashMap<>();
        scriptParams.put("minAnswerCount", minAnswerCount);
        // Percentages are truncated to int before scaling; for example minRightCount 40 and
        // maxRightCount 70 give firstRate 0.4 and secondRate 0.7.
        scriptParams.put("firstRate", difficultyDegree.getMinRightCount().intValue() * 1.0 / 100);
        scriptParams.put("secondRate", difficultyDegree.getMaxRightCount().intValue() * 1.0 / 100);
        // With the rates above, a question answered enough times and stored with difficulty 0.55
        // returns 2, one with 0.3 returns 3, and one with 0.7 or more, or with a negative rate,
        // returns 1; questions below minAnswerCount return their initDifficulty.
        Script script = new Script(ScriptType.INLINE, "painless",
                "def minAnswerCount = params.minAnswerCount;" +
                        " def firstRate = params.firstRate;" +
                        " def secondRate = params.secondRate;" +
                        " if(doc['finishCount'].value < minAnswerCount) {" +
                        "   return doc['initDifficulty'].value;" +
                        "} else {" +
                        "   if (doc['difficulty'].value >= 0 && doc['difficulty'].value < firstRate) {" +
                        "       return 3;" +
                        "   } else if (doc['difficulty'].value >= firstRate && doc['difficulty'].value < secondRate) {" +
                        "       return 2;" +
                        "   } else {" +
                        "       return 1;" +
                        "   }" +
                        "}",
                scriptParams
        );
        // The terms aggregation groups documents by the value the script returns, so each bucket
        // key is a difficulty type; the large size keeps any bucket from being cut off.
        TermsAggregationBuilder everyDifficultyAgg = AggregationBuilders.terms("everyDifficultyAgg").script(script).size(100000);

        // The same terms sub-aggregation is reused under both filters. The filter types are the
        // single and material values used in the main query.
        FilterAggregationBuilder singleChooseFilterAgg = AggregationBuilders.filter("singleChooseFilterAgg", QueryBuilders.termQuery("type", QuestionType.SINGLE.getType())).subAggregation(everyDifficultyAgg);
        FilterAggregationBuilder materialChooseFilterAgg = AggregationBuilders.filter("materialChooseFilterAgg", QueryBuilders.termQuery("type", QuestionType.MATERIAL.getType())).subAggregation(everyDifficultyAgg);
        // Size 0 returns no hits, only the total count and the aggregations.
        searchSourceBuilder.size(0);
        searchSourceBuilder.aggregation(singleChooseFilterAgg).aggregation(materialChooseFilterAgg);

        SearchRequest searchRequest = new SearchRequest(getIndexName(req.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("groupByKnowledgeAndSourceExam esParam:{}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("groupByKnowledgeAndSourceExam: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        GroupByKnowledgeAndSourceExamDto result = new GroupByKnowledgeAndSourceExamDto();
        result.setKnowledgeId(req.getKnowledgeId());
        result.setSourceExamId(req.getSourceExamId());

        if (searchResponse == null) {
            log.info("groupByKnowledgeAndSourceExam: searchResponse is null, req={}", req);
            return result;
        }

        //总结果
        result.setQuestionCount(searchResponse.getHits().getTotalHits());

        // The parsing below assumes both filter aggregations are in the response; a failed search
        // has already returned earlier.
        List<DifficultyQuestionCount> singleChooseCountList = Lists.newArrayList();
        Filter singleChooseFilter = searchResponse.getAggregations().get("singleChooseFilterAgg");
        Terms singleChooseRangeAgg = singleChooseFilter.getAggregations().get("everyDifficultyAgg");
        for (Terms.Bucket bucket : singleChooseRangeAgg.getBuckets()) {
            // Bucket keys come back as strings, so each is parsed to an Integer and must match a
            // DifficultyType value for its description to be looked up.
            Integer difficultyType = Integer.valueOf(bucket.getKeyAsString());
            long docCount = bucket.getDocCount();
            DifficultyQuestionCount count = new DifficultyQuestionCount();
            count.setCount(docCount);
            count.setDifficultyType(difficultyType);
            count.setDifficultyName(DifficultyType.getByValue(difficultyType).getDesc());
            singleChooseCountList.add(count);
        }
        // Types with no questions get a zero entry and the list is sorted by type, so callers
        // always receive one entry per DifficultyType in a fixed order.
        singleChooseCountList = fillZeroDifficulty(singleChooseCountList);
        result.setSingleChooseCount(singleChooseCountList);

        List<DifficultyQuestionCount> materialChooseCountList = Lists.newArrayList();
        Filter materialChooseFilter = searchResponse.getAggregations().get("materialChooseFilterAgg");
        Terms materialChooseRangeAgg = materialChooseFilter.getAggregations().get("everyDifficultyAgg");
        for (Terms.Bucket bucket : materialChooseRangeAgg.getBuckets()) {
            Integer difficultyType = Integer.valueOf(bucket.getKeyAsString());
            long docCount = bucket.getDocCount();
            DifficultyQuestionCount count = new DifficultyQuestionCount();
            count.setCount(docCount);
            count.setDifficultyType(difficultyType);
            count.setDifficultyName(DifficultyType.getByValue(difficultyType).getDesc());
            materialChooseCountList.add(count);
        }
        materialChooseCountList = fillZeroDifficulty(materialChooseCountList);
        result.setMaterialChooseCount(materialChooseCountList);

        return result;
    }

    /**
     * Adds a zero-count entry for each DifficultyType value missing from the list, then returns a
     * new list sorted by type ascending; the input list is changed along the way. For example,
     * with buckets for types 1 and 3 and an enum holding 1, 2 and 3, the result is 1, 2 with count
     * 0, then 3.
     */
    private List<DifficultyQuestionCount> fillZeroDifficulty(List<DifficultyQuestionCount> chooseCountList) {
        // toMap throws on a duplicate type; terms buckets have distinct keys, so each type appears
        // at most once here.
        Map<Integer, DifficultyQuestionCount> difficultyType2DifficultyQuestionCount = chooseCountList.stream().collect(Collectors.toMap(DifficultyQuestionCount::getDifficultyType, Function.identity()));
        for (DifficultyType difficultyType : DifficultyType.values()) {
            DifficultyQuestionCount difficultyQuestionCount = difficultyType2DifficultyQuestionCount.get(difficultyType.getValue());
            if (Objects.isNull(difficultyQuestionCount)) {
                difficultyQuestionCount = new DifficultyQuestionCount();
                difficultyQuestionCount.setCount(0L);
                difficultyQuestionCount.setDifficultyType(difficultyType.getValue());
                difficultyQuestionCount.setDifficultyName(difficultyType.getDesc());
                chooseCountList.add(difficultyQuestionCount);
            }
        }

        return chooseCountList.stream().sorted(Comparator.comparingInt(DifficultyQuestionCount::getDifficultyType)).collect(Collectors.toList());
    }

    /**
     * 查询指定知识点或来源考试下的所有题号
     *
     * @param req 请求参数
     * @return 题目id和题号
     */
    @Override
    public QuestionIdEsResult queryQuestionNumInKnowledge(KnowledgeSourceExamScrollReq req) {
        log.info("queryQuestionNumInKnowledge with req={}", req);
        req.validate();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        //构建查询条件
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(QueryBuilders.termQuery("enabled", 1));//仅启用状态

        if (Objects.nonNull(req.getKnowledgeId())) {
            queryBuilder.must(QueryBuilders.termQuery("acknowledgeIds", req.getKnowledgeId()));
        }
        if (Objects.nonNull(req.getSourceExamId())) {
            queryBuilder.must(QueryBuilders.termQuery("sourceExamId", req.getSourceExamId()));
        }
        if (CollectionUtils.isNotEmpty(req.getExcludeQuestionIds())) {
            queryBuilder.mustNot(QueryBuilders.termsQuery("id", req.getExcludeQuestionIds()));
        }

        if (Objects.nonNull(req.getQuestionType())) {
            queryBuilder.must(QueryBuilders.termQuery("type", req.getQuestionType()));
        }

        // The difficulty filter is only built when a type is given; it reproduces the answer-count
        // split used in questionListQuery inside a script query.
        if (Objects.nonNull(req.getDifficultyType())) {
            Integer minAnswerCount = difficultyService.getLatestAnswerCount(req.getBizId());
            List<RangeDto> rangeDtos = difficultyService.listRange(req.getBizId());
            // The business must have a range for the requested type; otherwise get throws
            // NoSuchElementException and the query is not sent.
            RangeDto rangeDto = rangeDtos.stream().filter(a -> Objects.equals(a.getDifficultyType(), req.getDifficultyType())).findFirst().get();
            BigDecimal oneHundred = new BigDecimal("100.0");
            // %f prints each bound with six decimals after it has been rounded to three; for
            // example a range from 60 to 80 becomes 0.600000 and 0.800000, placed between the
            // rendered comparison symbols.
            String scriptStr = String.format("if(doc['finishCount'].value < %d) {" +
                            "   return doc['initDifficulty'].value == %d ? true : false;" +
                            "} else {" +
                            "   if (doc['difficulty'].value %s %f && doc['difficulty'].value %s %f) {" +
                            "       return true;" +
                            "   } else {" +
                            "       return false;" +
                            "   }" +
                            "}",
                    minAnswerCount, req.getDifficultyType(), rangeDto.getLeftSymbol().getSymbol(), rangeDto.getLeft().divide(oneHundred).setScale(3, RoundingMode.HALF_UP), rangeDto.getRightSymbol().getSymbol(), rangeDto.getRight().divide(oneHundred).setScale(3, RoundingMode.HALF_UP));
            Script script = new Script(scriptStr);
            queryBuilder.must(QueryBuilders.scriptQuery(script));
        }

        //申明agg
        TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms("parentIdAgg").field("parentId").size(100000);
        // Grouping by parentId with size 0 returns one bucket per distinct parent and no hits; the
        // large size keeps any bucket from being cut off.
        searchSourceBuilder.aggregation(termsAggregationBuilder);
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(0);

        SearchRequest searchRequest = new SearchRequest(getIndexName(req.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("queryQuestionNumInKnowledge esParam :{}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryQuestionNumInKnowledge: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        QuestionIdEsResult result = new QuestionIdEsResult();
        if (searchResponse == null) {
            log.info("queryQuestionNumInKnowledge: searchResponse is null, req={}", req);
            return result;
        }

        Terms parentIdAgg = searchResponse.getAggregations().get("parentIdAgg");
        List<Long> questionIds = Lists.newArrayList();
        // The keys are numbers, so each converts directly to a Long parent id.
        for (Terms.Bucket bucket : parentIdAgg.getBuckets()) {
            Long parentId = bucket.getKeyAsNumber().longValue();
            questionIds.add(parentId);
        }

        return getQuestionIdEsResult(req.getBizId(), result, questionIds);
    }

    /**
     * Fetches only id and num for the given question ids and writes them into the passed result.
     * The two lists are filled in step, so the entries at the same index belong to the same hit. A
     * failed search returns the result unchanged.
     */
    private QuestionIdEsResult getQuestionIdEsResult(Long bizId, QuestionIdEsResult result, List<Long> questionIds) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("id", questionIds));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.fetchSource(new String[]{"id", "num"}, null);
        searchSourceBuilder.query(queryBuilder);
        // The page size equals the number of ids, so all parents come back in one response.
        searchSourceBuilder.size(CollectionUtils.size(questionIds));

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        log.info("queryByIds searchRequest: {}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryByIds: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        if (searchResponse == null) {
            log.info("queryByIds: searchResponse is null, bizId:{}, ids size:{}", bizId, CollectionUtils.size(questionIds));
            return result;
        }

        List<Long> ids = Lists.newArrayList();
        List<String> nums = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits()) {
            // The cast expects the stored id to come back as an Integer, which holds while ids fit
            // in an int.
            Long id = Long.valueOf((Integer) hit.getSourceAsMap().get("id"));
            String num = (String) hit.getSourceAsMap().get("num");
            ids.add(id);
            nums.add(num);
        }
        result.setQuestionNums(nums);
        result.setQuestionIds(ids);


        return result;
    }

    /**
     * Releases the server-side scroll context of the id. A failure is only logged, and the logged
     * flag reports whether the server freed it.
     */
    @Override
    public void clearScroll(String scrollId) {
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollId);
        try {
            ClearScrollResponse clearScrollResponse = client.clearScroll(clearScrollRequest, new Header[0]);
            log.info("clear scrollId with {}", clearScrollResponse.isSucceeded());
        } catch (IOException e) {
            log.error("clearScroll with error, e", e);
        }
    }

    /**
     * Loads every document whose parentId is in the set, up to 10000 in one response. A client
     * failure is logged and gives an empty list.
     */
    @Override
    public List<QuestionEsModel> queryByParentIds(Long bizId, Set<Long> parentIds) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("parentId", parentIds));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(10000);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        log.info("queryByParentIds searchRequest: {}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryByParentIds: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        if (searchResponse == null) {
            log.info("queryByParentIds: searchResponse is null, bizId:{}, ids size:{}", bizId, CollectionUtils.size(parentIds));
            return Lists.newArrayList();
        }

        List<QuestionEsModel> result = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits()) {
            String sourceAsString = hit.getSourceAsString();

            QuestionEsModel questionEsModel = JSON.parseObject(sourceAsString, QuestionEsModel.class);
            result.add(questionEsModel);
        }

        return result;
    }


    /**
     * Overwrites finishCount, wrongCount and difficulty with the given values instead of
     * incrementing them as the script updates do. docAsUpsert creates a document holding only
     * these three fields when the id is not indexed yet.
     */
    @Override
    public void batchUpdateFinishAndWrongCount(Long bizId, List<Questions> questionsList) {
        if (CollectionUtils.isEmpty(questionsList)) {
            log.info("batchUpdateFinishAndWrongCount questionsList is empty");
            return;
        }
        long startTime = System.currentTimeMillis();
        log.info("batchUpdate question size={}", questionsList.size());
        BulkRequest bulkRequest = new BulkRequest();
        // Refresh is set before the requests are added; it applies to the whole bulk either way.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse bulkResponse;
        try {
            // Building the JSON bodies can throw IOException too, so building and sending share
            // one try; a failure in either logs and returns without sending anything further.
            for (Questions questions : questionsList) {
                UpdateRequest updateRequest = new UpdateRequest(getIndexName(bizId), "doc", questions.getId().toString())
                        .doc(XContentFactory.jsonBuilder()
                                .startObject()
                                .field("finishCount", questions.getFinishCount())
                                .field("wrongCount", questions.getWrongCount())
                                .field("difficulty", questions.getDifficulty())
                                .endObject())
                        .docAsUpsert(true);
                bulkRequest.add(updateRequest);
            }
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk update questionEsModel with error", e);
            return;
        }
        long endTime = System.currentTimeMillis();
        log.info("bulk update questionEsModel response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk update questionEsModel response.id:{}, error:{}",
                        response.getId(), response.getFailureMessage());
            }
        }
        log.info("update question waste totalTime={}", endTime - startTime);
    }

    /**
     * Sets explanationVideo on each listed question, creating a document with only that field when
     * the id is not indexed. Item failures and transport errors are logged and not thrown.
     */
    @Override
    public void updateVideoUrlByIds(Long bizId, List<Questions> questionsList) {
        if (CollectionUtils.isEmpty(questionsList)) {
            log.warn("updateVideoUrlByIds: questionsList is null, bizId:{}", bizId);
            return;
        }
        log.info("updateVideoUrlByIds: bizId:{}, size:{}", bizId, questionsList.size());
        BulkRequest bulkRequest = new BulkRequest();
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        try {
            for (Questions questions : questionsList) {
                UpdateRequest updateRequest = new UpdateRequest(getIndexName(bizId), "doc", questions.getId().toString())
                        .doc(XContentFactory.jsonBuilder()
                                .startObject()
                                .field("explanationVideo", questions.getExplanationVideo())
                                .endObject())
                        .docAsUpsert(true);
                bulkRequest.add(updateRequest);
            }

            BulkResponse bulkResponse = client.bulk(bulkRequest, new Header[0]);
            for (BulkItemResponse itemResponse : bulkResponse) {
                // isFailed flags each item that was not applied; the bulk call itself still
                // returns normally.
                if (itemResponse.isFailed()) {
                    log.error("updateVideoUrlByIds: to es error:{}", itemResponse.getId(), itemResponse.getFailure().getCause());
                }
            }
        } catch (IOException e) {
            log.error("updateVideoUrlByIds: bulk update questionEsModel with error", e);
        }
    }
}
