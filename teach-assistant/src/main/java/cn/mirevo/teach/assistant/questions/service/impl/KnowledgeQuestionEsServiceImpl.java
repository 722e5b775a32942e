/*
 * Maintains one Elasticsearch index per bizId for knowledge-question documents, named by appending
 * the bizId to a configured prefix, with every request using the "doc" type. Writes go through
 * bulk requests: batchInsert indexes models under their num, and batchDelete removes documents by
 * those same num strings. Both refresh immediately, so a search that follows sees the change.
 * queryByQuestionIds fetches documents by question id, and groupByKnowledgeAndSourceExam counts
 * questions per knowledge point and source exam pair, with optional paging. Errors are logged
 * instead of thrown: bulk I/O failures return with nothing done, and failed searches give an empty
 * list.
 */
package cn.mirevo.teach.assistant.questions.service.impl;

import cn.mirevo.teach.assistant.knowledge.dto.GroupByKnowledgeAndSourceExamReq;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamPair;
import cn.mirevo.teach.assistant.questions.dto.GroupByKnowledgeAndSourceExamDto;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeQuestionEsModel;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.KnowledgeQuestionEsService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.bucketsort.BucketSortPipelineAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeQuestionEsServiceImpl implements KnowledgeQuestionEsService {
    private static final Logger log = LoggerFactory.getLogger(KnowledgeQuestionEsServiceImpl.class);

    @Autowired
    private RestHighLevelClient client;
    @Autowired
    private EsService esService;

    /**
     * Index prefix from configuration, with a default if the property is missing; each bizId gets
     * its own index, e.g. bizId 42 maps to the default prefix followed by "42".
     */
    @Value("${teach.elasticsearch.knowledgeQuestionEsPrefix:test_knowledge_question_}")
    private String indexNamePrefix;

    /**
     * 根据bizId获取查询索引
     */
    private String getIndexName(Long bizId) {
        // Plain string concatenation, so every method that takes the same bizId reaches the same
        // index.
        return indexNamePrefix + bizId;
    }

    @Override
    public void batchInsert(Long bizId, Collection<KnowledgeQuestionEsModel> list) {
        log.info("batchInsert with bizId={}, size={}", bizId, CollectionUtils.size(list));
        // Fails fast with a NullPointerException before any request is built, because a null bizId
        // would produce an index name ending in "null".
        Preconditions.checkNotNull(bizId, "bizId can't be null");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        long startTime = System.currentTimeMillis();

        BulkRequest bulkRequest = new BulkRequest();
        for (KnowledgeQuestionEsModel model : list) {
            Map<String, Object> map = JacksonUtil.toMap(model);
            // The document id is the model's num, so indexing the same num again overwrites that
            // document, and batchDelete must pass these same strings to remove it.
            IndexRequest indexRequest = new IndexRequest(getIndexName(bizId), "doc", model.getNum().toString());
            indexRequest.source(map, XContentType.JSON);
            bulkRequest.add(indexRequest);
        }
        // IMMEDIATE refresh makes the new documents searchable as soon as bulk returns, at the
        // cost of forcing a refresh on every call.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        log.info("batchInsert knowledgeQuestionEs size={}", CollectionUtils.size(list));

        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse;

        try {
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk insert knowledgeQuestionEs with error", e);
            // A transport failure is only logged; the caller gets no signal that nothing was
            // indexed.
            return;
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("bulk insert knowledgeQuestionEs response:{}", bulkResponse.status());
        // A bulk call can return normally while single items fail, so each item is checked; failed
        // items are logged by id and not retried.
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk insert knowledgeQuestionEs response.id:{}, error:{}",
                        response.getId(),
                        response.getFailureMessage());
            }
        }

        long endTime = System.currentTimeMillis();
        log.info("insert knowledgeQuestionEs waste totalTime={},  buildRequestTime={}, " +
                        "bulkTime={}, size={}",
                endTime - bulkEndTime,
                bulkEndTime - buildRequestTime,
                buildRequestTime - startTime,
                CollectionUtils.size(list));
    }

    @Override
    public List<KnowledgeQuestionEsModel> queryByQuestionIds(Long bizId, Collection<Long> questionIds) {
        log.info("queryByQuestionIds with bizId={}, questionIds={}", bizId, questionIds);
        // Returns early so that an empty terms query is never sent.
        if (CollectionUtils.isEmpty(questionIds)) {
            return Lists.newArrayList();
        }

        List<KnowledgeQuestionEsModel> result = Lists.newArrayList();

        // The bizId term is checked on top of the per-bizId index, so only documents whose own
        // bizId field matches are returned.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("bizId", bizId));
        queryBuilder.must(QueryBuilders.termsQuery("questionId", questionIds));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // ES单次查询最大条数
        searchSourceBuilder.size(10000);

        // build request
        String index = getIndexName(bizId);
        // Queries only this bizId's index; if that index does not exist, the search throws and the
        // catch below returns the empty list.
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        // get response
        log.info("queryByQuestionIds esParam :{}", searchRequest.source().toString());

        SearchResponse searchResponse;

        try {
            // Any exception, not just IOException, ends in an empty result, so callers cannot tell
            // a failure from no matches.
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryByQuestionIds result error:", e);
            return result;
        }
        if (Objects.isNull(searchResponse)) {
            log.warn("searchResponse is null");
            return result;
        }
        // At most 10000 hits come back and there is no scrolling, so larger id sets are cut off.
        for (SearchHit hit : searchResponse.getHits()) {
            String sourceAsString = hit.getSourceAsString();
            // Each hit's source JSON is mapped back to the model with fastjson, while writes
            // serialize with Jackson, so field names must match in both mappings.
            KnowledgeQuestionEsModel questionEsModel = JSON.parseObject(sourceAsString, KnowledgeQuestionEsModel.class);
            result.add(questionEsModel);
        }
        return result;
    }

    @Override
    public void batchDelete(Long bizId, Collection<String> nums) {
        // Same null guard as batchInsert, since the index name depends on bizId.
        Preconditions.checkNotNull(bizId, "bizId can't be null");
        if (CollectionUtils.isEmpty(nums)) {
            return;
        }
        long startTime = System.currentTimeMillis();

        BulkRequest bulkRequest = new BulkRequest();
        for (String num : nums) {
            // Each string is used as a document id, matching the num.toString() ids written by
            // batchInsert.
            bulkRequest.add(new DeleteRequest(getIndexName(bizId), "doc", num));
        }
        // Immediate refresh, so deleted questions vanish from later searches and aggregations
        // right away.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        log.info("batchDelete KnowledgeQuestionEsModel size={}", CollectionUtils.size(nums));

        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse;

        try {
            bulkResponse = client.bulk(bulkRequest, new Header[0]);
        } catch (IOException e) {
            log.error("bulk delete KnowledgeQuestionEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();
        log.info("bulk delete KnowledgeQuestionEsModel response:{}", bulkResponse.status());
        // Item failures are logged one by one; the method still returns normally.
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk delete KnowledgeQuestionEsModel response.id:{}, error:{}",
                        response.getId(),
                        response.getFailureMessage());
            }
        }

        long endTime = System.currentTimeMillis();
        log.info("delete KnowledgeQuestionEsModel waste totalTime={},  buildRequestTime={}, " +
                        "bulkTime={}, size={}",
                endTime - bulkEndTime,
                bulkEndTime - buildRequestTime,
                buildRequestTime - startTime,
                CollectionUtils.size(nums));

    }

    @Override
    public List<GroupByKnowledgeAndSourceExamDto> groupByKnowledgeAndSourceExam(GroupByKnowledgeAndSourceExamReq req) {
        log.info("groupByKnowledgeAndSourceExam with req={}", req);
        // Runs the request's own validation before any query is built.
        req.validate();
        // build request
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // 限制范围
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Only documents with enabled equal to 1 are grouped or counted.
        queryBuilder.must(QueryBuilders.termQuery("enabled", 1));
        if (CollectionUtils.isNotEmpty(req.getKnowledgeIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("knowledgeId", req.getKnowledgeIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getSourceExamIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("sourceExamId", req.getSourceExamIds()));
        }
        // Excluded question ids are removed by questionId before grouping, so they count toward no
        // bucket.
        if (CollectionUtils.isNotEmpty(req.getExcludeQuestionIds())) {
            queryBuilder.mustNot(QueryBuilders.termsQuery("questionId", req.getExcludeQuestionIds()));
        }
        if (CollectionUtils.isNotEmpty(req.getExcludeKnowledgeSourceExamList())) {
            // Each pair becomes its own must_not clause requiring both terms, so only the exact
            // combination is dropped: pair (5, 9) removes knowledgeId 5 with sourceExamId 9 but
            // keeps knowledgeId 5 with sourceExamId 8.
            for (KnowledgeSourceExamPair knowledgeSourceExamPair : req.getExcludeKnowledgeSourceExamList()) {
                BoolQueryBuilder item = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("knowledgeId", knowledgeSourceExamPair.getKnowledgeId()))
                        .must(QueryBuilders.termQuery("sourceExamId", knowledgeSourceExamPair.getSourceExamId()));
                queryBuilder.mustNot(item);
            }
        }
        searchSourceBuilder.query(queryBuilder);

        // 查询知识点 + 考试id粒度的数量
        Script groupScript = new Script("doc['knowledgeId'].value + '-' + doc['sourceExamId'].value");
        // Up to 100000 composite buckets are returned before any paging is applied.
        TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms("acknowledgeSourceExamAgg").script(groupScript).size(100000);
        // 查询真实数量
        CardinalityAggregationBuilder parentIdAgg = AggregationBuilders.cardinality("parentIdAgg").field("parentId").precisionThreshold(1000000);
        termsAggregationBuilder.subAggregation(parentIdAgg);

        if (Objects.nonNull(req.getPageDto())) {
            // 分页查询，使用bucket_sort对分组结果分页
            int page = req.getPageDto().getPageNum();
            int size = req.getPageDto().getPageSize();
            // pageNum starts at 1: pageNum 3 with pageSize 20 gives from 40, which returns buckets
            // 41 to 60.
            int from = (page - 1) * size;
            // With no sort fields given, bucket_sort keeps the terms order and only slices it for
            // the requested page.
            termsAggregationBuilder.subAggregation(new BucketSortPipelineAggregationBuilder("bucket_sort",
                    null).from(from).size(size));
        }

        // 用于统计总量
        CardinalityAggregationBuilder acknowledgeSourceExamCountAgg =
                AggregationBuilders.cardinality("acknowledgeSourceExamCountAgg").script(groupScript).precisionThreshold(10000);

        // 分组查询不显示命中数据
        searchSourceBuilder.size(0);

        searchSourceBuilder
                .aggregation(termsAggregationBuilder)
                .aggregation(acknowledgeSourceExamCountAgg);

        SearchRequest searchRequest = new SearchRequest(getIndexName(req.getBizId()));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);

        // get response

        log.info("groupByKnowledgeAndSourceExam esParam:{}", searchRequest.source().toString());

        SearchResponse searchResponse;

        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("groupByKnowledgeAndSourceExam: Search es failed, searchRequest={}", searchRequest, e);
            // Any search exception is folded into the null check below, which returns an empty
            // list.
            searchResponse = null;
        }

        if (Objects.isNull(searchResponse)) {
            log.info("groupByKnowledgeAndSourceExam: searchResponse is null, req={}", req);
            return Lists.newArrayList();
        }

        Set<Long> knowledgeIds = Sets.newHashSet();
        Set<Long> sourceExamIds = Sets.newHashSet();

        List<GroupByKnowledgeAndSourceExamDto> resultList = Lists.newArrayList();
        try {
            // The cardinality result is read whether or not paging was requested, but it is
            // written back only when pageDto is present.
            Cardinality cardinality = searchResponse.getAggregations().get("acknowledgeSourceExamCountAgg");
            if (Objects.nonNull(req.getPageDto())) {
                //设置数据总量
                req.getPageDto().setCount((int) cardinality.getValue());
            }
            // With paging on, these buckets are just the current page left by bucket_sort.
            Terms acknowledgeIdTerms = searchResponse.getAggregations().get("acknowledgeSourceExamAgg");
            for (Terms.Bucket bucket : acknowledgeIdTerms.getBuckets()) {
                String key = bucket.getKeyAsString();
                String[] arr = key.split("-");
                // Long.valueOf throws on a malformed key; the catch below then returns the buckets
                // gathered so far.
                Long knowledgeId = Long.valueOf(arr[0]);
                Long sourceExamId = Long.valueOf(arr[1]);
                knowledgeIds.add(knowledgeId);
                sourceExamIds.add(sourceExamId);

                // 这里获取parent id的真实数量
                Cardinality parentIdCardinality = bucket.getAggregations().get("parentIdAgg");
                GroupByKnowledgeAndSourceExamDto dto = new GroupByKnowledgeAndSourceExamDto();
                dto.setKnowledgeId(knowledgeId);
                dto.setSourceExamId(sourceExamId);
                // Sets the approximate distinct-parent count from this bucket's sub-aggregation as
                // the question count.
                dto.setQuestionCount(parentIdCardinality.getValue());
                resultList.add(dto);
            }
        } catch (Exception e) {
            // Parsing errors are logged and not rethrown, so the caller gets whatever results were
            // built before the failure.
            log.error("groupByKnowledgeAndSourceExam: 解析异常, e = ", e);
        }
        return resultList;
    }
}
