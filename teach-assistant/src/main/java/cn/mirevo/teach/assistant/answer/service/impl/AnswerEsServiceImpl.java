/*
 * Stores answer records in Elasticsearch and reads them back, either as per-question, per-exam,
 * per-user or per-knowledge-point statistics or as raw records. Each bizId gets its own index,
 * named by getIndexName, and documents are keyed by the model's num. batchInsert replaces whole
 * documents and batchUpdate merges their non-null fields, both through one bulk call with
 * immediate refresh. The read methods build a bool query of exact term filters, then either turn
 * nested terms aggregations into DTOs or parse the hits back into AnswerEsModel. Most of them log
 * a failed search and return an empty list or map, and log a failed parse and keep the rows built
 * before it.
 */
package cn.mirevo.teach.assistant.answer.service.impl;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.dto.AnswerEsParams;
import cn.mirevo.teach.assistant.answer.dto.ExamStaticDto;
import cn.mirevo.teach.assistant.answer.dto.KnowledgeStaticDto;
import cn.mirevo.teach.assistant.answer.dto.QuestionStaticDto;
import cn.mirevo.teach.assistant.answer.dto.UserQuestionDto;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.classmanager.dto.ExamOptionDto;
import cn.mirevo.teach.assistant.classmanager.dto.UserRankDto;
import cn.mirevo.teach.assistant.classmanager.req.UserRankReq;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.knowledge.dto.UserKnowledgeReq;
import cn.mirevo.teach.assistant.questions.resp.QuestionFinishWrongCountResp;
import cn.mirevo.teach.common.utils.FormatUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.JsonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.cardinality.ParsedCardinality;
import org.elasticsearch.search.aggregations.metrics.valuecount.ParsedValueCount;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 答题es服务类
 */
@Slf4j
@Service
public class AnswerEsServiceImpl implements AnswerEsService {
    /**
     * Prefix of every index name, with one index per bizId. With the default value, bizId 42 maps
     * to the index "test_answer_42".
     */
    @Value("${teach.elasticsearch.answerEsPrefix:test_answer_}")
    private String indexNamePrefix;

    /**
     * The only client shared by all methods. Every request here targets the single mapping type
     * "doc", so the index layout must keep that type.
     */
    @Autowired
    private RestHighLevelClient client;

    /**
     * Builds the index name by plain string concatenation. A null bizId therefore yields the
     * prefix followed by "null", and no exception is raised here.
     */
    private String getIndexName(Long bizId) {
        return indexNamePrefix + bizId;
    }

    /**
     * Writes each model as a full document whose id is model.getNum(), so inserting a num that
     * already exists replaces the stored document. A null bizId fails at once with a
     * NullPointerException. An empty or null list returns without contacting the cluster.
     */
    @Override
    public void batchInsert(Long bizId, Collection<AnswerEsModel> list) {
        Preconditions.checkNotNull(bizId, "bizId can't be null");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        BulkRequest bulkRequest = new BulkRequest();
        for (AnswerEsModel model : list) {
            // The whole model, converted to a map, becomes the document source. Unlike
            // batchUpdate, nothing is filtered out before it is sent.
            Map<String, Object> map = JacksonUtil.toMap(model);
            IndexRequest indexRequest = new IndexRequest(getIndexName(bizId), "doc", model.getNum());
            indexRequest.source(map, XContentType.JSON);
            bulkRequest.add(indexRequest);
        }
        //ES的刷新策略
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        log.info("batchInsert answer size={}", CollectionUtils.size(list));
        // These timestamps split the total time into request building and the bulk round trip,
        // which the last log line reports.
        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse;
        try {
            // If the whole bulk call fails with an IOException, it is logged and thrown on, so the
            // caller does not go on as if the answers were stored.
            bulkResponse = client.bulk(bulkRequest);
        } catch (IOException e) {
            log.error("bulk insert answerEsModel with error", e);
            throw new IllegalStateException("bulk insert answerEsModel failed", e);
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("bulk insert answerEsModel response:{}", bulkResponse.status());
        // A bulk call can succeed overall while single items fail. Such items are only logged by
        // id and message, and the method still returns normally.
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk insert answerEsModel response.id:{}, error:{}", response.getId(),
                        response.getFailureMessage());
            }
        }
        // The three durations are measured from startTime, buildRequestTime and bulkEndTime, so
        // their sum equals totalTime up to the last log call.
        log.info("insert answerEs waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}",
                System.currentTimeMillis() - startTime, buildRequestTime - startTime,
                bulkEndTime - buildRequestTime, CollectionUtils.size(list));
    }

    /**
     * Computes per-question statistics for one class exam. The four id filters must all match
     * exactly, and questionIds narrows the result further only when it is non-empty. A null params
     * returns an empty list before validate() runs.
     */
    @Override
    public List<QuestionStaticDto> queryByQuestions(AnswerEsParams params) {
        log.info("queryByQuestions: params:{}", params);
        if (params == null) {
            log.warn("queryByQuestions:查询参数为空");
            return Collections.emptyList();
        }
        params.validate();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", params.getBizId()))
                .must(QueryBuilders.termQuery("classId", params.getClassId()))
                .must(QueryBuilders.termQuery("examId", params.getExamId()))
                .must(QueryBuilders.termQuery("classExamId", params.getClassExamId()));
        // When questionIds is empty no question filter is added, so every question of the class
        // exam gets its own bucket.
        if (CollectionUtils.isNotEmpty(params.getQuestionIds())) {
            boolQueryBuilder.must(
                    QueryBuilders.termsQuery("questionId", params.getQuestionIds()));
        }


        searchSourceBuilder.query(boolQueryBuilder);
        // Size zero returns no hits, only the aggregation results read below.
        searchSourceBuilder.size(0);

        // One bucket per questionId, up to 10000 of them. Inside each bucket four counts of
        // distinct userId are taken: all users, users with a record where answerIsRight is 0,
        // users with an answer of A to D, and users with answerIsRight 1. For example, user 1
        // answers "A" right and user 2 answers "B" and then "C" wrong: the answer count is 2, the
        // wrong count 1, the valid count 2 and the right count 1. Cardinality counts are
        // approximate on large sets.
        TermsAggregationBuilder termsAggregationBuilder =
                AggregationBuilders.terms("question_id_agg").field("questionId")
                        .size(10000)
                        .subAggregation(AggregationBuilders.cardinality("user_count_agg")
                                .field("userId")
                        )
                        .subAggregation(AggregationBuilders
                                .filter("wrong_filter", QueryBuilders.termQuery("answerIsRight", 0))
                                .subAggregation(
                                        AggregationBuilders.cardinality("wrongCount").field("userId")
                                )
                        )
                        .subAggregation(AggregationBuilders
                                .filter("valid_answer_count_filter",
                                        QueryBuilders.boolQuery()
                                                .should(QueryBuilders.termsQuery("answer.keyword",
                                                        new String[]{"A", "B", "C", "D"})))
                                .subAggregation(
                                        AggregationBuilders.cardinality("validAnswerCount")
                                                .field("userId")
                                )
                        )
                        .subAggregation(AggregationBuilders
                                .filter("right_filter", QueryBuilders.boolQuery()
                                        .should(QueryBuilders.termQuery("answerIsRight", 1)))
                                .subAggregation(
                                        AggregationBuilders.cardinality("rightCount").field("userId")
                                )
                        );
        searchSourceBuilder.aggregation(termsAggregationBuilder);

        // The index is chosen by bizId, and the bizId term filter above is applied inside that
        // index as well.
        SearchRequest searchRequest = new SearchRequest(getIndexName(params.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            // Any exception from the search, not only IOException, ends the method with an empty
            // list after logging.
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryUserScoreByParams: es查询异常，e = ", e);
            return Collections.emptyList();
        }

        List<QuestionStaticDto> resultList = Lists.newArrayList();
        try {
            // Aggregation names must match the ones given to the builder exactly. A missing name
            // yields null and throws inside this try, so the method keeps only the buckets parsed
            // before that point.
            Terms nameAgg = searchResponse.getAggregations().get("question_id_agg");
            for (Terms.Bucket bucket : nameAgg.getBuckets()) {
                long questionId = bucket.getKeyAsNumber().longValue();
                Cardinality userCount = bucket.getAggregations().get("user_count_agg");
                // Cardinality values are long and are cast to int here, which is enough for a
                // count of users per question.
                int userCountValue = (int) userCount.getValue();
                Filter wrongCountFilter = bucket.getAggregations().get("wrong_filter");
                Cardinality wrongCount = wrongCountFilter.getAggregations().get("wrongCount");
                int wrongCountValue = (int) wrongCount.getValue();

                Filter answerOptionCountFilter = bucket.getAggregations()
                        .get("valid_answer_count_filter");
                Cardinality validAnswerCount = answerOptionCountFilter.getAggregations()
                        .get("validAnswerCount");
                int validAnswerCountValue = (int) validAnswerCount.getValue();

                Filter rightCountFilter = bucket.getAggregations().get("right_filter");
                Cardinality rightCount = rightCountFilter.getAggregations().get("rightCount");
                int rightCountValue = (int) rightCount.getValue();

                QuestionStaticDto staticDto = new QuestionStaticDto();
                staticDto.setQuestionId(questionId);
                staticDto.setAnswerCount(userCountValue);
                staticDto.setWrongCount(wrongCountValue);
                staticDto.setValidAnswerCount(validAnswerCountValue);
                // The rate is passed the count of users with a valid A to D answer and the count
                // of users with a right answer, in that order, not the total user count.
                staticDto.setRightRate(
                        FormatUtils.getRightRateWithValidAnswer(validAnswerCountValue,
                                rightCountValue));

                resultList.add(staticDto);
            }
        } catch (Exception e) {
            log.error("queryUserScoreByParams: 解析异常, e = ", e);
        }
        return resultList;
    }

    /**
     * Returns, for each exam, how many answer records it has and how many distinct users made
     * them. For example, user 1 answering twice and user 2 once in exam 5 gives 3 answer times and
     * 2 answer users. Exams without records produce no entry.
     */
    @Override
    public List<ExamStaticDto> queryByExamId(Long bizId, Collection<Long> examIds) {
        log.info("queryByExamId with bizId={}, examIds={}", bizId, examIds);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termsQuery("examId", examIds));
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);

        // A precision threshold of 100000 keeps the distinct-user count near exact below that many
        // users. The value_count on userId counts records that carry a userId, which is the number
        // of answer times.
        TermsAggregationBuilder termsAggregationBuilder =
                AggregationBuilders.terms("examAgg").field("examId")
                        .size(10000)
                        .subAggregation(
                                AggregationBuilders.cardinality("userCountAgg").field("userId")
                                        .precisionThreshold(100000))
                        .subAggregation(
                                AggregationBuilders.count("countAgg").field("userId"));
        searchSourceBuilder.aggregation(termsAggregationBuilder);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryByExamId: es查询异常，e = ", e);
            return Collections.emptyList();
        }

        List<ExamStaticDto> resultList = Lists.newArrayList();
        try {
            // Bucket keys are read as numbers because examId is a numeric field. Any missing
            // aggregation aborts the loop inside the try and returns the rows built so far.
            Terms nameAgg = searchResponse.getAggregations().get("examAgg");
            for (Terms.Bucket bucket : nameAgg.getBuckets()) {
                long examId = bucket.getKeyAsNumber().longValue();
                ParsedCardinality userCountAgg = bucket.getAggregations().get("userCountAgg");
                int userCountValue = (int) userCountAgg.getValue();
                ParsedValueCount count = bucket.getAggregations().get("countAgg");
                int countValue = (int) count.getValue();
                ExamStaticDto examStaticDto = new ExamStaticDto();
                examStaticDto.setExamId(examId);
                examStaticDto.setAnswerTimes(countValue);
                examStaticDto.setAnswerUsers(userCountValue);
                resultList.add(examStaticDto);
            }
        } catch (Exception e) {
            log.error("queryByExamId: 解析异常, e = ", e);
        }
        return resultList;
    }

    /**
     * Produces one row per class, class exam, user and knowledge point, with the wrong and total
     * record counts. validate() runs first. Each filter list is applied only when non-empty, so an
     * empty list means no restriction on that field.
     */
    @Override
    public List<UserKnowledgeStatic> queryByParam(UserKnowledgeReq req) {
        log.info("queryByParam with req={}", req);
        req.validate();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", req.getBizId()));
        if (CollectionUtils.isNotEmpty(req.getClassIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("classId", req.getClassIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getExamIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("examId", req.getExamIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getClassExamIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("classExamId", req.getClassExamIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getUserIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("userId", req.getUserIds()));
        }
        // 这个条件作为 匹配条件  or
        if (CollectionUtils.isNotEmpty(req.getKnowledgeIds())) {
            // acknowledgeIds holds several ids per record. A record matches when any of them is
            // requested, and the aggregation below then emits buckets for every id on the matched
            // records, including ids not requested.
            boolQueryBuilder
                    .must(QueryBuilders.termsQuery("acknowledgeIds", req.getKnowledgeIds()));
        }

        searchSourceBuilder.query(boolQueryBuilder);
        // Size zero returns no hits; all results come from the nested aggregation.
        searchSourceBuilder.size(0);

        // Four nested terms levels, each capped at 10000 buckets: classId, classExamId, userId and
        // acknowledgeIds. The counts are value_count on userId, which counts records and not
        // distinct users. A user who answered two questions tagged with knowledge 7, one of them
        // wrong, gives finish 2 and wrong 1.
        TermsAggregationBuilder classIdTerm = AggregationBuilders.terms("classIdAgg")
                .field("classId")
                .size(10000).subAggregation(
                        AggregationBuilders.terms("classExamIdAgg").field("classExamId")
                                .size(10000).subAggregation(
                                        AggregationBuilders.terms("userIdAgg").field("userId")
                                                .size(10000).subAggregation(
                                                        AggregationBuilders.terms(
                                                                "acknowledgeIdAgg")
                                                                .field("acknowledgeIds")
                                                                .size(10000)
                                                                .subAggregation(
                                                                        AggregationBuilders
                                                                                .filter(
                                                                                        "wrongCountFilter",
                                                                                        QueryBuilders
                                                                                                .termQuery(
                                                                                                        "answerIsRight",
                                                                                                        0))
                                                                                .subAggregation(
                                                                                        AggregationBuilders
                                                                                                .count(
                                                                                                        "wrongCount")
                                                                                                .field(
                                                                                                        "userId")))
                                                                .subAggregation(AggregationBuilders
                                                                        .count("totalCount")
                                                                        .field("userId"))
                                        )
                                )
                );

        searchSourceBuilder.aggregation(classIdTerm);
        SearchRequest searchRequest = new SearchRequest(getIndexName(req.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryByParam: es查询异常，e = ", e);
            return Collections.emptyList();
        }
        List<UserKnowledgeStatic> resultList = Lists.newArrayList();
        try {
            Terms classIdAgg = searchResponse.getAggregations().get("classIdAgg");
            // The walk mirrors the nesting of the aggregation, so each innermost knowledge bucket
            // becomes one row carrying the keys of all four levels.
            for (Terms.Bucket bucket : classIdAgg.getBuckets()) {
                long classId = bucket.getKeyAsNumber().longValue();
                Terms classExamIdAgg = bucket.getAggregations().get("classExamIdAgg");
                for (Terms.Bucket classExamIdAggBucket : classExamIdAgg.getBuckets()) {
                    long classExamId = classExamIdAggBucket.getKeyAsNumber().longValue();
                    Terms userIdAgg = classExamIdAggBucket.getAggregations().get("userIdAgg");
                    for (Terms.Bucket userIdAggBucket : userIdAgg.getBuckets()) {
                        long userId = userIdAggBucket.getKeyAsNumber().longValue();

                        Terms acknowledgeIdAgg = userIdAggBucket.getAggregations()
                                .get("acknowledgeIdAgg");
                        for (Terms.Bucket acknowledgeIdAggBucket : acknowledgeIdAgg.getBuckets()) {
                            long knowledgeId = acknowledgeIdAggBucket.getKeyAsNumber().longValue();
                            Filter wrongCountFilter = acknowledgeIdAggBucket.getAggregations()
                                    .get("wrongCountFilter");
                            ParsedValueCount wrongCount = wrongCountFilter.getAggregations()
                                    .get("wrongCount");
                            // wrongCount counts only the records in this bucket whose
                            // answerIsRight is 0. A record tagged with two knowledge ids is
                            // counted under both.
                            long wrongCountValue = wrongCount.getValue();

                            ParsedValueCount totalCount = acknowledgeIdAggBucket.getAggregations()
                                    .get("totalCount");
                            long totalCountValue = totalCount.getValue();

                            UserKnowledgeStatic userKnowledgeStatic = new UserKnowledgeStatic();
                            userKnowledgeStatic.setKnowledgeId(knowledgeId);
                            userKnowledgeStatic.setClassExamId(classExamId);
                            userKnowledgeStatic.setUserId(userId);
                            // bizId is not an aggregation level, so it is copied from the request.
                            userKnowledgeStatic.setBizId(req.getBizId());
                            userKnowledgeStatic.setClassId(classId);
                            // The long counts are narrowed to int for the entity fields.
                            userKnowledgeStatic.setWrongCount((int) wrongCountValue);
                            userKnowledgeStatic.setFinishCount((int) totalCountValue);
                            resultList.add(userKnowledgeStatic);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("queryByParam: 解析异常, e = ", e);
        }
        return resultList;
    }

    /**
     * Returns the raw answer records that match the same optional filters as queryByParam, plus
     * the question ids from getQIds(). At most 10000 hits are fetched, ordered by updateTime with
     * the newest first.
     */
    @Override
    public List<AnswerEsModel> queryModelByParam(UserKnowledgeReq req) {
        log.info("queryModelByParam with req={}", req);
        req.validate();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", req.getBizId()));
        if (CollectionUtils.isNotEmpty(req.getClassIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("classId", req.getClassIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getExamIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("examId", req.getExamIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getClassExamIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("classExamId", req.getClassExamIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getUserIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("userId", req.getUserIds()));
        }
        // 这个条件作为 匹配条件  or
        if (CollectionUtils.isNotEmpty(req.getKnowledgeIds())) {
            boolQueryBuilder
                    .must(QueryBuilders.termsQuery("acknowledgeIds", req.getKnowledgeIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getQIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("questionId", req.getQIds()));
        }
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(10000);
        // Sorting descending means that when more than 10000 records match, the newest 10000 are
        // returned and the oldest are dropped.
        searchSourceBuilder.sort(SortBuilders.fieldSort("updateTime").order(SortOrder.DESC));

        SearchRequest searchRequest = new SearchRequest(getIndexName(req.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("queryModelByParam request: {}", searchRequest.source().toString());
        // Stays null when the search throws, which the check below turns into an empty list.
        SearchResponse searchResponse = null;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryModelByParam: Search es failed, searchRequest={}", searchRequest, e);
        }

        if (searchResponse == null) {
            log.info("queryModelByParam: searchResponse is null, req:{}", req);
            return Lists.newArrayList();
        }

        List<AnswerEsModel> list = Lists.newArrayList();
        // Each hit's source is parsed separately. A hit that fails to parse is logged and skipped,
        // so the list can be shorter than the hit count.
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            try {
                AnswerEsModel model = JacksonUtil
                        .str2Obj(hit.getSourceAsString(), AnswerEsModel.class);
                list.add(model);
            } catch (IOException e) {
                log.error("parse json with error", e);
            }
        }
        return list;
    }

    /**
     * Applies a partial update to each document whose id equals the model's num. Only the fields
     * present in the model are changed, and a num with no stored document fails as a single item,
     * which is only logged.
     */
    @Override
    public void batchUpdate(Long bizId, Collection<AnswerEsModel> list) {
        log.info("batchUpdateAnswer with bizId={}, listSize={}", bizId, CollectionUtils.size(list));
        BulkRequest bulkRequest = new BulkRequest();
        for (AnswerEsModel model : list) {
            UpdateRequest updateRequest = new UpdateRequest(getIndexName(bizId), "doc",
                    model.getNum());
            Map<String, Object> map = JacksonUtil.toMap(model);
            // Null-valued fields are removed before the update, so a null in the model leaves the
            // stored value unchanged. A model whose only non-null fields are num and answerIsRight
            // changes just those two fields.
            updateRequest.doc(Maps.filterValues(map, Objects::nonNull), XContentType.JSON);
            // On a version conflict from a concurrent write, the cluster retries each item up to
            // three times before reporting it as failed.
            updateRequest.retryOnConflict(3);
            bulkRequest.add(updateRequest);
        }
        log.info("batchUpdateAnswer size={}", CollectionUtils.size(list));

        // IMMEDIATE refresh makes the updates visible to the read methods as soon as the bulk call
        // returns, at the cost of a refresh per call.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse bulkResponse;
        try {
            // A failed bulk call is logged and thrown on; failed single items are only logged, so
            // the caller cannot tell which of them were applied.
            bulkResponse = client.bulk(bulkRequest);
        } catch (IOException e) {
            log.error("bulk update batchUpdateAnswer with error", e);
            throw new IllegalStateException("bulk update batchUpdateAnswer failed", e);
        }
        log.info("bulk update batchUpdateAnswer response:{}", bulkResponse.status());
        // Item failures are logged with the document id so that failed nums can be found in the
        // logs.
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk update batchUpdateAnswer response.id:{}, error:{}", response.getId(),
                        response.getFailureMessage());
            }
        }
    }

    /**
     * Counts, per user, the distinct questions the user has answered under the bizId, optionally
     * limited to the given users. Buckets follow the terms aggregation's default order by record
     * count, not by the distinct count set as finishCount.
     */
    @Override
    public List<UserRankDto> queryUserRankByParam(UserRankReq req) {
        log.info("queryUserRankByParam: req:{}", req);
        req.validate();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", req.getBizId()));
        if (CollectionUtils.isNotEmpty(req.getUserIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("userId", req.getUserIds()));
        }
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);

        // Up to 10000 users are returned. The distinct question count uses cardinality without a
        // precision threshold, so it is approximate for users with many questions.
        TermsAggregationBuilder userIdTerm = AggregationBuilders.terms("userIdAgg")
                .field("userId")
                .size(10000).subAggregation(
                        AggregationBuilders.cardinality("distinctQuestionIdAgg")
                                .field("questionId"));

        searchSourceBuilder.aggregation(userIdTerm);
        SearchRequest searchRequest = new SearchRequest(getIndexName(req.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("queryUserRankByParam request: {}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryUserRankByParam: es查询异常，e = ", e);
            return Collections.emptyList();
        }
        List<UserRankDto> resultList = Lists.newArrayList();
        try {
            Terms userTerms = searchResponse.getAggregations().get("userIdAgg");
            for (Terms.Bucket userBucket : userTerms.getBuckets()) {
                long userId = userBucket.getKeyAsNumber().longValue();
                ParsedCardinality distinctQuestionIdAgg = userBucket.getAggregations()
                        .get("distinctQuestionIdAgg");
                // The distinct question count is cast to int and stored as the user's finish
                // count.
                int totalCountValue = (int) distinctQuestionIdAgg.getValue();
                UserRankDto rankDto = new UserRankDto();
                rankDto.setUserId(userId);
                rankDto.setFinishCount(totalCountValue);
                resultList.add(rankDto);
            }
        } catch (Exception e) {
            log.error("queryByParam: 解析异常, e = ", e);
        }
        return resultList;
    }

    /**
     * Builds, for each question of one class exam, the list of chosen options with their record
     * counts. Answers are bucketed by the keyword form of answer, and only answers accepted by
     * FormatUtils.isInABCD after trimming are kept. Afterwards every question is padded with zero
     * entries up to a common highest option. Unlike queryByQuestions, validate() is not called
     * here.
     */
    @Override
    public List<QuestionStaticDto> queryOptionByParams(AnswerEsParams params) {
        log.info("queryOptionByParams: params:{}", params);
        if (params == null) {
            log.warn("queryOptionByParams:查询参数为空");
            return Collections.emptyList();
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", params.getBizId()))
                .must(QueryBuilders.termQuery("classId", params.getClassId()))
                .must(QueryBuilders.termQuery("examId", params.getExamId()))
                .must(QueryBuilders.termQuery("classExamId", params.getClassExamId()));


        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);

        // The inner answer buckets count records with value_count on userId, so a user who
        // answered the same question twice adds 2 to that option.
        TermsAggregationBuilder termsAggregationBuilder =
                AggregationBuilders.terms("question_id_agg").field("questionId")
                        .size(10000)
                        .subAggregation(
                                AggregationBuilders.terms("answer_agg").field("answer.keyword")
                                        .size(10000)
                                        .subAggregation(
                                                AggregationBuilders.count("count_agg")
                                                        .field("userId")
                                        )
                        );
        searchSourceBuilder.aggregation(termsAggregationBuilder);


        SearchRequest searchRequest = new SearchRequest(getIndexName(params.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryOptionByParams: es查询异常，e = ", e);
            return Collections.emptyList();
        }
        List<QuestionStaticDto> resultList = Lists.newArrayList();
        // Starts at "D" and is raised to the highest accepted option seen across all questions.
        // Because it is shared, every question is later padded up to the same letter.
        String maxOption = "D";
        try {
            Terms questionIdTerms = searchResponse.getAggregations().get("question_id_agg");
            for (Terms.Bucket questionBucket : questionIdTerms.getBuckets()) {
                long questionId = questionBucket.getKeyAsNumber().longValue();

                QuestionStaticDto staticDto = new QuestionStaticDto();
                staticDto.setQuestionId(questionId);
                List<ExamOptionDto> optionDtoList = Lists.newArrayList();

                Terms answerTerms = questionBucket.getAggregations().get("answer_agg");
                // Counts accepted option buckets, not users. Answers A five times and C twice give
                // 2, not 7.
                int validAnswerCount = 0;
                for (Terms.Bucket answerBucket : answerTerms.getBuckets()) {
                    ValueCount countId = answerBucket.getAggregations().get("count_agg");
                    String answer = answerBucket.getKeyAsString();

                    // A null key becomes an empty string. Surrounding spaces are trimmed before
                    // the validity check and before the comparison with maxOption.
                    if (answer == null) {
                        answer = "";
                    } else {
                        answer = answer.trim();
                    }
                    //只统计合法的
                    if (FormatUtils.isInABCD(answer)) {
                        validAnswerCount++;
                        int count = (int) countId.getValue();
                        ExamOptionDto optionDto = new ExamOptionDto();
                        optionDto.setOption(answer);
                        optionDto.setCount(count);
                        optionDtoList.add(optionDto);
                        // StringUtils.compare orders strings lexicographically. If any accepted
                        // answer sorts above "D", every question is padded to that letter.
                        if (StringUtils.compare(answer, maxOption) > 0) {
                            maxOption = answer;
                        }
                    }
                }
                staticDto.setValidAnswerCount(validAnswerCount);
                staticDto.setOptionDtoList(optionDtoList);

                resultList.add(staticDto);
            }
        } catch (Exception e) {
            log.error("queryUserScoreByParams: 解析异常, e = ", e);
        }
        log.info("queryOptionByParams: maxOption:{}, params:{}", maxOption, params);
        // Padding also runs on a partial list left by a parse error, so callers always get the
        // shared option range for the questions that were read.
        fillStaticDtoListByMaxOption(resultList, maxOption);
        return resultList;
    }

    //其他选项填充0
    private void fillStaticDtoListByMaxOption(List<QuestionStaticDto> dtoList, String maxOption) {
        // An empty or null list is left unchanged.
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }
        List<String> tmpOptionList = Lists.newArrayList();
        // Every single letter from A to Z that compares at most maxOption is kept, which gives A
        // to D for the default maxOption.
        for (char c = 'A'; c <= 'Z'; c++) {
            if (Character.toString(c).compareTo(maxOption) <= 0) {
                tmpOptionList.add(Character.toString(c));
            }
        }
        for (QuestionStaticDto staticDto : dtoList) {
            List<ExamOptionDto> optionDtoList = staticDto.getOptionDtoList();
            // A null list is replaced with a new one, and the new list is set back on the DTO at
            // the end of the loop.
            if (optionDtoList == null) {
                optionDtoList = Lists.newArrayList();
            }
            // Blank option names are ignored when checking which letters already exist.
            Set<String> existOptionSet = optionDtoList.stream().map(ExamOptionDto::getOption)
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            for (String option : tmpOptionList) {
                if (!existOptionSet.contains(option)) {
                    optionDtoList.add(ExamOptionDto.buildDefault(option));
                }
            }
            // Sorting by the option string puts the padded defaults among the real entries in
            // alphabetical order.
            optionDtoList.sort(Comparator.comparing(ExamOptionDto::getOption));
            staticDto.setOptionDtoList(optionDtoList);
        }
    }

    /**
     * Maps each questionId that has answer records to the number of its records. Questions without
     * records are absent from the map rather than mapped to zero. A failed search returns an empty
     * mutable map.
     */
    @Override
    public Map<Long, Integer> existAnswer(Long bizId, Collection<Long> questionIds) {
        log.info("existAnswer questionIds={}", questionIds);

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termsQuery("questionId", questionIds));
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(10000);

        // One bucket per question with answers, up to 10000 questions.
        searchSourceBuilder.aggregation(AggregationBuilders.terms("questionIdAgg")
                .field("questionId")
                .size(10000));
        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;

        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("existAnswer: es查询异常，e = ", e);
            return Maps.newHashMap();
        }
        Map<Long, Integer> questionId2Count = Maps.newHashMap();
        try {
            Terms questionIdAgg = searchResponse.getAggregations().get("questionIdAgg");
            for (Terms.Bucket bucket : questionIdAgg.getBuckets()) {
                Long questionId = bucket.getKeyAsNumber().longValue();
                // The document count is the number of records, not distinct users, and is narrowed
                // to int.
                Integer count = (int) bucket.getDocCount();
                questionId2Count.put(questionId, count);
            }

        } catch (Exception e) {
            log.error("existAnswer: 解析异常, e = ", e);
        }

        return questionId2Count;
    }

    /**
     * Computes, per knowledge point, how many distinct users answered it and how many had at least
     * one wrong record, within one class exam. validate() runs before the ids are read. Records
     * match when their acknowledgeIds contain any requested id, and every knowledge id carried by
     * a matched record gets its own bucket.
     */
    @Override
    public List<KnowledgeStaticDto> queryKnowledgeStaticByParams(AnswerEsParams params) {
        log.info("queryKnowledgeStaticByParams:  params={}", params);
        params.validate();
        Long bizId = params.getBizId();
        Long classExamId = params.getClassExamId();
        Set<Long> knowledgeIds = params.getKnowledgeIds();

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termQuery("classExamId", classExamId))
                .must(QueryBuilders.termsQuery("acknowledgeIds", knowledgeIds));
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);

        // Both counts are cardinality on userId with a threshold of 100000. Take user 1 with two
        // records for knowledge 9, one of them wrong, and user 2 with one right record: the finish
        // user count is 2 and the wrong user count is 1.
        TermsAggregationBuilder termsAggregationBuilder =
                AggregationBuilders.terms("knowledgeIdAgg").field("acknowledgeIds")
                        .size(10000)
                        .subAggregation(
                                AggregationBuilders.cardinality("finishUserCountAgg")
                                        .field("userId")
                                        .precisionThreshold(100000)
                        )
                        .subAggregation(AggregationBuilders
                                .filter("wrongCountFilter", QueryBuilders.termQuery("answerIsRight", 0))
                                .subAggregation(
                                        AggregationBuilders.cardinality("wrongUserCountAgg")
                                                .field("userId")
                                                .precisionThreshold(100000)
                                ));
        searchSourceBuilder.aggregation(termsAggregationBuilder);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryKnowledgeStaticByParams: es查询异常，e = ", e);
            return Collections.emptyList();
        }

        List<KnowledgeStaticDto> resultList = Lists.newArrayList();
        try {
            // Rows are built per knowledge bucket, and a parse error keeps only the rows built
            // before it.
            Terms nameAgg = searchResponse.getAggregations().get("knowledgeIdAgg");
            for (Terms.Bucket bucket : nameAgg.getBuckets()) {
                long knowledgeId = bucket.getKeyAsNumber().longValue();
                ParsedCardinality finishUserCountAgg = bucket.getAggregations()
                        .get("finishUserCountAgg");
                int finishUserCountValue = (int) finishUserCountAgg.getValue();

                Filter wrongCountFilter = bucket.getAggregations().get("wrongCountFilter");
                ParsedCardinality wrongUserCount = wrongCountFilter.getAggregations()
                        .get("wrongUserCountAgg");
                int wrongUserCountValue = (int) wrongUserCount.getValue();

                KnowledgeStaticDto staticDto = new KnowledgeStaticDto();
                staticDto.setKnowledgeId(knowledgeId);
                staticDto.setFinishUserCount(finishUserCountValue);
                staticDto.setWrongUserCount(wrongUserCountValue);
                resultList.add(staticDto);
            }
        } catch (Exception e) {
            log.error("queryKnowledgeStaticByParams: 解析异常, e = ", e);
        }
        return resultList;
    }

    /**
     * Returns the raw answer records of the given users for one exam in one class. An empty or
     * null user collection returns an empty list without querying.
     */
    @Override
    public List<AnswerEsModel> queryAnswerFinishedByUserIdsAndExamIdAndClassId(Long bizId,
            Collection<Long> userIds, Long examId, Long classId) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termsQuery("userId", userIds))
                .must(QueryBuilders.termQuery("examId", examId))
                .must(QueryBuilders.termQuery("classId", classId));
        searchSourceBuilder.query(boolQueryBuilder);
        // At most 10000 hits are returned, with no sort, so which records are returned when more
        // match is up to the cluster.
        searchSourceBuilder.size(10000);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("queryAnswerFinishedByUserIdsAndExamIdAndClassId searchSourceBuilder:{}",
                searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryUserScoreByParams: es查询异常，e = ", e);
            return Collections.emptyList();
        }

        List<AnswerEsModel> list = Lists.newArrayList();
        // A hit whose source fails to parse is logged and skipped.
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            try {
                AnswerEsModel model = JacksonUtil
                        .str2Obj(hit.getSourceAsString(), AnswerEsModel.class);
                list.add(model);
            } catch (IOException e) {
                log.error("parse json with error", e);
            }
        }
        return list;
    }

    /**
     * Returns the raw answer records of one user across several exams, at most 10000 hits and
     * unsorted. Hits that fail to parse are skipped after logging.
     */
    @Override
    public List<AnswerEsModel> queryAnswerFinishedByUserIdAndExamIds(Long bizId, Long userId,
            List<Long> examIds) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termQuery("userId", userId))
                .must(QueryBuilders.termsQuery("examId", examIds));
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(10000);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("queryAnswerFinishedByUserIdsAndExamIdAndClassId searchSourceBuilder:{}",
                searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryUserScoreByParams: es查询异常，e = ", e);
            return Collections.emptyList();
        }

        List<AnswerEsModel> list = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            try {
                AnswerEsModel model = JacksonUtil
                        .str2Obj(hit.getSourceAsString(), AnswerEsModel.class);
                list.add(model);
            } catch (IOException e) {
                log.error("parse json with error", e);
            }
        }
        return list;
    }

    /**
     * Counts answer records per user and per class for the given classes. The query filters by
     * classId only, and the bizId picks the index.
     */
    @Override
    public List<UserQuestionDto> queryStudentClassFinishQuestion(Set<Long> classIds, Long bizId) {
        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQuery = QueryBuilders
                .boolQuery();
        boolQuery.must(QueryBuilders.termsQuery("classId", classIds));
        searchSourceBuilder.query(boolQuery);
        searchSourceBuilder.size(0);
        // The outer level holds up to 10000 users. The inner class level is sized to the number of
        // requested classes, which is enough because the query admits no other class ids.
        searchSourceBuilder.aggregation(
                AggregationBuilders.terms("class_student").field("userId")
                        .size(10000)
                        .subAggregation(AggregationBuilders.terms("class").
                                field("classId").
                                size(classIds.size()).subAggregation(
                                        AggregationBuilders.count("total_answers")
                                                .field("questionSeq"))));
        // With a 20 second search timeout the cluster can return partial aggregation results
        // instead of failing.
        searchSourceBuilder.timeout(TimeValue.timeValueSeconds(20));
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryStudentClassFinishQuestion: es查询异常，e = ", e);
            return Collections.emptyList();
        }
        List<UserQuestionDto> userQuestionDtos = Lists.newArrayList();
        // This parse is not wrapped in a try, so unlike the other methods any error while reading
        // the buckets reaches the caller.
        Terms classStudentAgg = searchResponse.getAggregations().get("class_student");
        for (Terms.Bucket classStudentBucket : classStudentAgg.getBuckets()) {
            // Keys are read as strings and parsed with Long.parseLong, which requires numeric
            // userId and classId values.
            String userId = classStudentBucket.getKeyAsString();
            Terms classAgg = classStudentBucket.getAggregations().get("class");
            for (Terms.Bucket classBucket : classAgg.getBuckets()) {
                UserQuestionDto userQuestion = new UserQuestionDto();
                userQuestionDtos.add(userQuestion);
                userQuestion.setUserId(Long.parseLong(userId));
                userQuestion.setClassId(Long.parseLong(classBucket.getKeyAsString()));
                // The class bucket's document count is the number of answer records of that user
                // in that class, narrowed to int.
                userQuestion.setFinishCount((int) classBucket.getDocCount());

            }
        }
        return userQuestionDtos;
    }

    /**
     * Returns, per question, the number of answer records, how many of them are wrong, and a
     * difficulty value equal to the right share with 4 decimals. An empty or null id list returns
     * an empty list without querying.
     */
    @Override
    public List<QuestionFinishWrongCountResp> queryQuestionFinishAndWrongCount(Long bizId,
            List<Long> questionIds) {
        if (CollectionUtils.isEmpty(questionIds)) {
            return Collections.emptyList();
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termsQuery("questionId", questionIds));

        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);

        // Both counts are value_count on userId, so they count records and not distinct users. The
        // wrong count is limited to records whose answerIsRight is 0.
        TermsAggregationBuilder termsAggregationBuilder =
                AggregationBuilders.terms("question_id_agg").field("questionId")
                        .size(10000)
                        .subAggregation(
                                AggregationBuilders.count("finish_count_agg")
                                        .field("userId")
                        ).subAggregation(AggregationBuilders
                                .filter("wrong_filter", QueryBuilders.termQuery("answerIsRight", 0))
                                .subAggregation(
                                        AggregationBuilders.count("wrongCount").field("userId")
                                )
                        );
        searchSourceBuilder.aggregation(termsAggregationBuilder);

        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryUserScoreByParams: es查询异常，e = ", e);
            return Collections.emptyList();
        }

        List<QuestionFinishWrongCountResp> resultList = Lists.newArrayList();
        try {
            Terms nameAgg = searchResponse.getAggregations().get("question_id_agg");
            for (Terms.Bucket bucket : nameAgg.getBuckets()) {
                long questionId = bucket.getKeyAsNumber().longValue();
                QuestionFinishWrongCountResp finishWrongCountResp = new QuestionFinishWrongCountResp();
                finishWrongCountResp.setQuestionId(questionId);

                ValueCount finishCountValue = bucket.getAggregations().get("finish_count_agg");
                int finishCount = (int) finishCountValue.getValue();
                finishWrongCountResp.setFinishCount(finishCount);

                Filter wrongCountFilter = bucket.getAggregations().get("wrong_filter");
                ValueCount wrongCountValue = wrongCountFilter.getAggregations().get("wrongCount");
                int wrongCount = (int) wrongCountValue.getValue();
                finishWrongCountResp.setWrongCount(wrongCount);

                //计算正确率
                int rightCount = finishCount - wrongCount;
                // The default keeps scale 4, so a question whose finish count is 0 reports 0.0000
                // instead of dividing by zero.
                BigDecimal difficulty = new BigDecimal("0.0000");
                if (finishCount != 0) {
                    // The division is done in float and rounded HALF_UP to 4 places. A finish
                    // count of 8 with 3 wrong gives 5/8 = 0.6250. A finish count of 3 with 1 wrong
                    // gives 2/3, which rounds to 0.6667.
                    difficulty = new BigDecimal((float) rightCount / finishCount)
                            .setScale(4, RoundingMode.HALF_UP);
                }
                finishWrongCountResp.setDifficulty(difficulty);

                resultList.add(finishWrongCountResp);
            }
        } catch (Exception e) {
            log.error("queryQuestionFinishAndWrongCount: 解析异常, e = ", e);
        }
        return resultList;
    }

    /**
     * Produces one row per class exam, question and knowledge point, with the total and wrong
     * record counts. validate() runs first, and the class exam and question filters apply only
     * when their lists are non-empty.
     */
    @Override
    public List<KnowledgeStaticDto> queryListByParam(AnswerEsParams params) {
        log.info("queryListByParam with params={}", params);
        params.validate();
        Long bizId = params.getBizId();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId));
        if (CollectionUtils.isNotEmpty(params.getClassExamIds())) {
            boolQueryBuilder
                    .must(QueryBuilders.termsQuery("classExamId", params.getClassExamIds()));
        }
        if (CollectionUtils.isNotEmpty(params.getQuestionIds())) {
            boolQueryBuilder.must(QueryBuilders.termsQuery("questionId", params.getQuestionIds()));
        }

        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);

        // Three nested terms levels of up to 10000 buckets each. Ten records of question 3 in
        // class exam 4, tagged with knowledge 11 and 12 and with 4 of them wrong, give two rows,
        // each with finish 10 and wrong 4.
        TermsAggregationBuilder classExamIdTerm = AggregationBuilders.terms("classExamIdAgg")
                .field("classExamId")
                .size(10000).subAggregation(
                        AggregationBuilders.terms("questionIdAgg").field("questionId")
                                .size(10000).subAggregation(
                                        AggregationBuilders.terms(
                                                "acknowledgeIdAgg")
                                                .field("acknowledgeIds")
                                                .size(10000)
                                                .subAggregation(
                                                        AggregationBuilders
                                                                .filter(
                                                                        "wrongCountFilter",
                                                                        QueryBuilders.termQuery(
                                                                                "answerIsRight", 0)
                                                                )
                                                                .subAggregation(
                                                                        AggregationBuilders
                                                                                .count(
                                                                                        "wrongCount")
                                                                                .field(
                                                                                        "userId"))
                                                )
                                                .subAggregation(AggregationBuilders
                                                        .count("totalCount")
                                                        .field("userId"))
                                )
                );

        searchSourceBuilder.aggregation(classExamIdTerm);
        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (Exception e) {
            log.error("queryListByParam: es查询异常，e = ", e);
            return Collections.emptyList();
        }
        List<KnowledgeStaticDto> resultList = Lists.newArrayList();
        try {
            // The walk mirrors the three aggregation levels, and a missing name aborts the walk
            // with the rows built so far.
            Terms classExamIdAgg = searchResponse.getAggregations().get("classExamIdAgg");
            for (Terms.Bucket bucket : classExamIdAgg.getBuckets()) {
                long classExamId = bucket.getKeyAsNumber().longValue();
                Terms questionIdAgg = bucket.getAggregations().get("questionIdAgg");
                for (Terms.Bucket questionIdAggBucket : questionIdAgg.getBuckets()) {
                    long questionId = questionIdAggBucket.getKeyAsNumber().longValue();

                    Terms acknowledgeIdAgg = questionIdAggBucket.getAggregations()
                            .get("acknowledgeIdAgg");
                    for (Terms.Bucket acknowledgeIdAggBucket : acknowledgeIdAgg.getBuckets()) {
                        long knowledgeId = acknowledgeIdAggBucket.getKeyAsNumber().longValue();
                        Filter wrongCountFilter = acknowledgeIdAggBucket.getAggregations()
                                .get("wrongCountFilter");
                        ParsedValueCount wrongCount = wrongCountFilter.getAggregations()
                                .get("wrongCount");
                        long wrongCountValue = wrongCount.getValue();

                        ParsedValueCount totalCount = acknowledgeIdAggBucket.getAggregations()
                                .get("totalCount");
                        long totalCountValue = totalCount.getValue();

                        KnowledgeStaticDto staticDto = new KnowledgeStaticDto();
                        // bizId is not aggregated, so it is taken from params for every row.
                        staticDto.setBizId(bizId);
                        staticDto.setClassExamId(classExamId);
                        staticDto.setQuestionId(questionId);
                        staticDto.setKnowledgeId(knowledgeId);
                        staticDto.setWrongCount((int) wrongCountValue);
                        staticDto.setFinishCount((int) totalCountValue);
                        resultList.add(staticDto);
                    }
                }
            }
        } catch (Exception e) {
            log.error("queryListByParam: 解析异常, e = ", e);
        }
        return resultList;
    }

    /**
     * Counts answer records per user for the bizId, optionally limited by class exams, users and a
     * single class. validate() runs first. Each user becomes one row whose finish count is the
     * user's number of records.
     */
    @Override
    public List<UserQuestionDto> queryQuestionsByParam(AnswerEsParams params) {
        log.info("queryQuestionsByParam with params={}", params);
        params.validate();
        Long bizId = params.getBizId();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId));
        if (CollectionUtils.isNotEmpty(params.getClassExamIds())) {
            boolQueryBuilder
                    .must(QueryBuilders.termsQuery("classExamId", params.getClassExamIds()));
        }
        if (CollectionUtils.isNotEmpty(params.getUserIds())) {
            boolQueryBuilder
                    .must(QueryBuilders.termsQuery("userId", params.getUserIds()));
        }
        // Unlike the list filters above, the class filter is a single id and is skipped only when
        // it is null.
        if (params.getClassId() != null) {
            boolQueryBuilder.must(QueryBuilders.termQuery("classId", params.getClassId()));
        }

        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        // A value_count of userId inside a userId bucket equals the bucket's record count for
        // records that have a userId. Up to 10000 users are returned.
        searchSourceBuilder.aggregation(
                AggregationBuilders.terms("userIdAgg").field("userId")
                        .size(10000).subAggregation(AggregationBuilders
                                .count("totalCount")
                                .field("userId")));
        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("Search request:{},searchSourceBuilder:{}", searchRequest, searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
            // The full response is serialized to JSON for the log on every call, which grows with
            // the number of user buckets.
            log.info("Search response:{}", JsonUtil.toStr(searchResponse));
        } catch (Exception e) {
            log.error("queryQuestionsByParam: es查询异常，e = ", e);
            return Collections.emptyList();
        }
        List<UserQuestionDto> resultList = Lists.newArrayList();
        try {
            Terms userIdAgg = searchResponse.getAggregations().get("userIdAgg");
            for (Terms.Bucket userIdAggBucket : userIdAgg.getBuckets()) {
                long userId = userIdAggBucket.getKeyAsNumber().longValue();
                ParsedValueCount totalCount = userIdAggBucket.getAggregations().get("totalCount");
                // The record count is narrowed to int and stored as the user's finish count.
                int totalCountValue = (int) totalCount.getValue();
                UserQuestionDto staticDto = new UserQuestionDto();
                staticDto.setUserId(userId);
                staticDto.setFinishCount(totalCountValue);
                resultList.add(staticDto);
            }
        } catch (Exception e) {
            log.error("queryQuestionsByParam: 解析异常, e = ", e);
        }
        return resultList;
    }
}
