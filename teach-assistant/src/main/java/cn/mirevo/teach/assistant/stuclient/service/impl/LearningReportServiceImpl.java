/*
 * Builds a student's learning report: accuracy per knowledge point, and an overall rank, answer
 * total and accuracy, for the logged-in student or for a given student id. Stored per-knowledge
 * statistics come from the mappers, and answers within a date range are counted in an
 * Elasticsearch index for each business id. The knowledge tree is reported two levels deep:
 * level-0 points, each with its direct children by pid. Each node sums the statistics of itself
 * and all of its descendants through buildChildAccuracy. For range reports in bulk,
 * mutiSearchRange runs one search per student, getRangeSearchResponse picks one student's
 * response, and queryRangeByUserId parses it; executeSearchRank and querySecondReportRangeByUserId
 * do the same for ranking.
 */
package cn.mirevo.teach.assistant.stuclient.service.impl;

import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserKnowledgeStaticMapper;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.assistant.stuclient.dto.KnowledgeAccuracy;
import cn.mirevo.teach.assistant.stuclient.req.LearningReportReq;
import cn.mirevo.teach.assistant.stuclient.rsp.LearningReportRsp;
import cn.mirevo.teach.assistant.stuclient.service.LearningReportService;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.utils.FormatUtils;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.Header;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.valuecount.ParsedValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class LearningReportServiceImpl implements LearningReportService {

    private static final Logger log = LoggerFactory.getLogger(LearningReportServiceImpl.class);
    @Autowired
    private StuTotalRankMapper stuTotalRankMapper;

    @Autowired
    private KnowledgePointMapper knowledgePointMapper;

    @Autowired
    private UserKnowledgeStaticMapper userKnowledgeStaticMapper;
    @Autowired
    private KnowledgeService knowledgeService;

    /**
     * Index names are this prefix followed by the business id, so with the default prefix and
     * bizId 12 the index is test_answer_12.
     */
    @Value("${teach.elasticsearch.answerEsPrefix:test_answer_}")
    private String indexNamePrefix;

    @Autowired
    private RestHighLevelClient client;

    /**
     * Every Elasticsearch request in this class targets only the index of the business it is
     * querying.
     */
    private String getIndexName(Long bizId) {
        return indexNamePrefix + bizId;
    }

    @Override
    public List<KnowledgeAccuracy> query() {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("queryInfo userInfo is null");
            return null;
        }

        // userId stays -1 for a student not yet bound to a student record (null id).
        Long userId = -1L;
        long bizId = userInfo.getBizId();
        if (userInfo.getId() != null) {
            userId = userInfo.getId();
        }

        log.info("queryInfo get bizId: {}, userId: {}", bizId, userId);
        // Statistics are loaded once here and shared by every node below, so each node only
        // filters the list in memory instead of querying again.
        List<UserKnowledgeStatic> statics = userKnowledgeStaticMapper.queryStaticByUserId(bizId, userId);
        List<KnowledgePoint> orgList = knowledgePointMapper.findAll(bizId);
        // With no knowledge points there is no tree to fill, so an empty list is returned even
        // when statistics exist.
        if (CollectionUtils.isEmpty(orgList)) {
            log.info("queryInfo get orgList is empty");
            return Collections.emptyList();
        }

        List<KnowledgeAccuracy> respList = Lists.newArrayList();
        // Only level-0 points become roots, and only their direct children (pid equal to the root
        // id) are listed; deeper points still count toward their ancestors through
        // buildChildAccuracy.
        List<KnowledgePoint> firstLevelList = orgList.stream().
                filter(a -> a.getLevel() == 0).collect(Collectors.toList());

        for (KnowledgePoint point : firstLevelList) {
            KnowledgeAccuracy accuracy = buildChildAccuracy(bizId, point, statics);

            List<KnowledgeAccuracy> children = Lists.newArrayList();
            List<KnowledgePoint> secondLevelList = orgList.stream().
                    filter(a -> a.getPid().equals(point.getId())).collect(Collectors.toList());

            for (KnowledgePoint sPoint : secondLevelList) {
                KnowledgeAccuracy childAccuracy = buildChildAccuracy(bizId, sPoint, statics);
                children.add(childAccuracy);
            }
            accuracy.setChildren(children);
            respList.add(accuracy);
        }

        return respList;
    }


    /**
     * Sums wrong and finished counts over every statistic whose knowledge id is this point or one
     * of its descendants, then derives the accuracy from the two totals. For example, rows of 6
     * finished with 1 wrong and 4 finished with 2 wrong give finishCount 10 and wrongCount 3. If
     * statistics exist but none match this subtree, accuracy and total are left unset. If the list
     * is empty, they are set to "0" and 0.
     */
    private KnowledgeAccuracy buildChildAccuracy(Long bizId, KnowledgePoint point, List<UserKnowledgeStatic> statics) {
        Set<Long> posterityIds = knowledgeService.getPosterityIds(bizId, point.getId());
        // The point's own id is added because the descendant set from KnowledgeService is used
        // here as if it held only the descendants; without this step, answers tagged directly on
        // the point would be missed.
        posterityIds.add(point.getId());
        KnowledgeAccuracy accuracy = new KnowledgeAccuracy();
        accuracy.setName(point.getName());
        accuracy.setNum(point.getNum());
        if (CollectionUtils.isNotEmpty(statics)) {
            List<UserKnowledgeStatic> filterStaticsList = statics.stream().
                    filter(a -> posterityIds.contains(a.getKnowledgeId())).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(filterStaticsList)) {
                int wrongCount = 0;
                int finishCount = 0;
                for (UserKnowledgeStatic sc : filterStaticsList) {
                    wrongCount += sc.getWrongCount();
                    finishCount += sc.getFinishCount();
                }
                accuracy.setAccuracy(FormatUtils.getRightRate(finishCount, wrongCount));
                accuracy.setQuestionTotal(finishCount);
            }

        } else {
            accuracy.setAccuracy("0");
            accuracy.setQuestionTotal(0);
        }
        return accuracy;
    }

    @Override
    public KnowledgeAccuracy initChildAccuracy(Long bizId, KnowledgePoint point) {

        Set<Long> posterityIds = knowledgeService.getPosterityIds(bizId, point.getId());
        posterityIds.add(point.getId());
        KnowledgeAccuracy accuracy = new KnowledgeAccuracy();
        accuracy.setName(point.getName());
        accuracy.setNum(point.getNum());
        accuracy.setAccuracy("0.00%");
        accuracy.setQuestionTotal(0);
        return accuracy;
    }

    @Override
    public LearningReportRsp querySecondReport() {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        long bizId = userInfo.getBizId();

        Long userId = -1L;
        if (userInfo.getId() != null) {
            userId = userInfo.getId();
        }

        log.info("querySecondReport get bizId: {}, userId: {}", bizId, userId);
        StuTotalRank totalRank = stuTotalRankMapper.queryRankBy(bizId, userId);
        if (totalRank == null) {
            log.info("querySecondReport get totalRank is empty");
            return null;
        }

        LearningReportRsp resp = new LearningReportRsp();
        resp.setRank(totalRank.getUserRank());
        resp.setQuestionTotal(totalRank.getFinishCount());

        List<UserKnowledgeStatic> statics = userKnowledgeStaticMapper.queryStaticByUserId(bizId, userId);
        if (CollectionUtils.isEmpty(statics)) {
            log.info("querySecondReport get statics is empty");
            return resp;
        }

        // Totals across all knowledge points. A question tagged with several points is counted
        // once per point here, so this total can differ from the stored finish count used for
        // questionTotal.
        int wrongCount = 0;
        int finishCount = 0;
        for (UserKnowledgeStatic st : statics) {
            wrongCount += st.getWrongCount();
            finishCount += st.getFinishCount();
        }

        log.info("querySecondReport get wrongCount: {},  finishCount: {}", wrongCount, finishCount);
        KnowledgeAccuracy accuracy = new KnowledgeAccuracy();
        accuracy.setName("正确率");
        accuracy.setNum("");
        accuracy.setAccuracy(FormatUtils.getRightRate(finishCount, wrongCount));
        resp.setAccuracy(accuracy);
        return resp;
    }

    @Override
    public List<KnowledgeAccuracy> queryRange(LearningReportReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (userInfo == null) {
            log.info("queryInfo userInfo is null");
            return null;
        }

        Long userId = -1L;
        long bizId = userInfo.getBizId();
        if (userInfo.getId() != null) {
            userId = userInfo.getId();
        }
        return queryRangeByUserId(req, bizId, userId, null, getknowledgePointList(bizId), null, Boolean.TRUE);
    }

    @Override
    public List<UserKnowledgeStatic> fetchUserKnowledgeStatistics(List<Long> pagedStudentIds, Long bizId) {
        int batchSize = 100;
        List<UserKnowledgeStatic> userKnowledgeStaticList = new ArrayList<>();
        for (int i = 0; i < pagedStudentIds.size(); i += batchSize) {
            List<Long> batch = pagedStudentIds.subList(i, Math.min(i + batchSize, pagedStudentIds.size()));
            List<UserKnowledgeStatic> batchResult = userKnowledgeStaticMapper.queryStaticByUserIdList(bizId, batch);
            if (batchResult != null) {
                userKnowledgeStaticList.addAll(batchResult);
            }
        }
        return userKnowledgeStaticList;
    }

    @Override
    public List<KnowledgePoint> getknowledgePointList(Long bizId) {
        List<KnowledgePoint> orgList = knowledgePointMapper.findAll(bizId);
        if (CollectionUtils.isEmpty(orgList)) {
            log.info("queryInfo get orgList is empty");
            return Collections.emptyList();
        }
        return orgList;
    }


    @Override
    public MultiSearchResponse mutiSearchRange(LearningReportReq req, Long bizId, List<Long> userIdList) {
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest();
        for (Long userId : userIdList) {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                    .must(QueryBuilders.termQuery("bizId", bizId))
                    .must(QueryBuilders.termQuery("userId", userId));
            // Each bound is applied only when present, and both are inclusive epoch milliseconds
            // on createTime; with neither bound set, all of the student's answers count.
            if (req.getStartDate() != null || req.getEndDate() != null) {
                RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery("createTime");
                if (req.getStartDate() != null) {
                    rangeQuery.gte(req.getStartDate().getTime());
                }
                if (req.getEndDate() != null) {
                    rangeQuery.lte(req.getEndDate().getTime());
                }
                boolQueryBuilder.must(rangeQuery);
            }

            // The composite key pairs the knowledge id with the user id, so each bucket carries
            // its owner's id; getRangeSearchResponse reads that id to match a response to a
            // student. One page of up to 10000 buckets is requested.
            CompositeAggregationBuilder compositeAggregation = new CompositeAggregationBuilder("acknowledgeIdsCount",
                    Arrays.asList(
                            new TermsValuesSourceBuilder("acknowledgeIds").field("acknowledgeIds"),
                            new TermsValuesSourceBuilder("userId").field("userId")
                    ))
                    .size(10000)
                    .subAggregation(AggregationBuilders.filter("valid_answer_count_filter",
                                    QueryBuilders.boolQuery().should(QueryBuilders.termsQuery("answer.keyword", "A", "B", "C", "D")))
                            .subAggregation(AggregationBuilders.count("validAnswerCount").field("userId")))
                    .subAggregation(AggregationBuilders.filter("right_filter", QueryBuilders.boolQuery().should(QueryBuilders.termQuery("answerIsRight", 1)))
                            .subAggregation(AggregationBuilders.count("rightCount").field("userId")));

            searchSourceBuilder.query(boolQueryBuilder)
                    .aggregation(compositeAggregation);
            // Size 0 returns no hits, only the aggregations, since only the counts are used.
            searchSourceBuilder.size(0);

            SearchRequest searchRequest = new SearchRequest(getIndexName(bizId)).types("doc").source(searchSourceBuilder);
            multiSearchRequest.add(searchRequest);
        }
        try {
            return client.multiSearch(multiSearchRequest, new Header[0]);
        } catch (IOException e) {
            log.error("queryUserRankByRange: ES查询错误，e = {}", e.getMessage());
            return null;
        }
    }

    @Override
    // 定向解析
    public SearchResponse getRangeSearchResponse(MultiSearchResponse multiSearchResponse, Long studentId) {

        for (MultiSearchResponse.Item item : multiSearchResponse.getResponses()) {
            SearchResponse searchResponse = item.getResponse();
            CompositeAggregation acknowledgeIdsCount = searchResponse.getAggregations().get("acknowledgeIdsCount");
            if (acknowledgeIdsCount != null) {
                List<? extends CompositeAggregation.Bucket> buckets = acknowledgeIdsCount.getBuckets();
                if (!CollectionUtils.isEmpty(buckets)) {
                    String userId = buckets.get(0).getKey().get("userId").toString();
                    // studentId is unboxed for this comparison, so the ids are compared by value,
                    // not by reference.
                    if (studentId == Long.parseLong(userId)) {
                        return searchResponse;
                    }
                }
            }
        }

        return new SearchResponse();
    }

    @Override
    public List<KnowledgeAccuracy> initKnowledgeAccuracyList(List<KnowledgePoint> knowledgePointList, Long bizId) {
        List<KnowledgeAccuracy> initKnowledgeAccuracyList = new ArrayList<>();
        List<KnowledgePoint> firstLevelList = knowledgePointList.stream().
                filter(a -> a.getLevel() == 0).collect(Collectors.toList());

        for (KnowledgePoint point : firstLevelList) {
            KnowledgeAccuracy accuracy = initChildAccuracy(bizId, point);
            List<KnowledgePoint> secondLevelList = knowledgePointList.stream()
                    .filter(a -> a.getPid().equals(point.getId())).collect(Collectors.toList());
            List<KnowledgeAccuracy> children = new ArrayList<>();
            for (KnowledgePoint sPoint : secondLevelList) {
                KnowledgeAccuracy childAccuracy = initChildAccuracy(bizId, sPoint);
                children.add(childAccuracy);
            }
            accuracy.setChildren(children);
            initKnowledgeAccuracyList.add(accuracy);
        }
        return initKnowledgeAccuracyList;
    }


    @Override
    public List<KnowledgeAccuracy> queryRangeByUserId(LearningReportReq req, Long bizId, Long userId, Map<Long, List<UserKnowledgeStatic>> staticsUserId2KnowledgesMap, List<KnowledgePoint> orgList, SearchResponse searchResponse, Boolean isChildKnowledgeTag) {
        if (CollectionUtils.isEmpty(orgList)) {
            log.info("queryInfo get orgList is empty");
            return Collections.emptyList();
        }

        List<UserKnowledgeStatic> statics = null;
        if (staticsUserId2KnowledgesMap == null) {
            statics = userKnowledgeStaticMapper.queryStaticByUserId(bizId, userId);
        } else {
            statics = staticsUserId2KnowledgesMap.get(userId);
        }

        // Only knowledge ids that already have a statistics row can receive range counts; ids that
        // appear only in Elasticsearch are ignored.
        if (CollectionUtils.isEmpty(statics)) {
            return Collections.emptyList();
        }

        // Counts are reset to zero on the statistic objects themselves, so only answers inside the
        // range survive; points with no bucket report zero. These objects are the ones held by the
        // caller's list or map. If a knowledge id appears twice, the first row is kept.
        Map<Long, UserKnowledgeStatic> staticsMap = statics.stream().peek(st -> {
            st.setWrongCount(0);
            st.setFinishCount(0);
        }).collect(Collectors.toMap(UserKnowledgeStatic::getKnowledgeId, Function.identity(), (k1, k2) -> k1));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termQuery("userId", userId));
        if (req.getStartDate() != null || req.getEndDate() != null) {
            RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery("createTime");
            if (req.getStartDate() != null) {
                rangeQuery = rangeQuery.gte(req.getStartDate().getTime());
            }
            if (req.getEndDate() != null) {
                rangeQuery = rangeQuery.lte(req.getEndDate().getTime());
            }
            boolQueryBuilder.must(rangeQuery);
        }
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.aggregation(AggregationBuilders.terms("acknowledgeIdsCount")
                .field("acknowledgeIds")
                .size(10000)
                .subAggregation(AggregationBuilders.filter("valid_answer_count_filter",
                                QueryBuilders.boolQuery().should(QueryBuilders.termsQuery("answer.keyword", "A", "B", "C", "D")))
                        .subAggregation(AggregationBuilders.count("validAnswerCount").field("userId")))
                .subAggregation(AggregationBuilders.filter("right_filter", QueryBuilders.boolQuery().should(QueryBuilders.termQuery("answerIsRight", 1)))
                        .subAggregation(AggregationBuilders.count("rightCount").field("userId"))));
        searchSourceBuilder.size(0);
        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        // A null response means this method runs its own search. That search uses a plain terms
        // aggregation, so its buckets are read with the Terms API; a supplied response is read as
        // a composite aggregation instead.
        if (searchResponse == null) {
            try {
                searchResponse = client.search(searchRequest,
                        new Header[0]);
            } catch (Exception e) {
                log.error("queryByParam: es查询异常，e = ", e);
                return null;
            }

            try {
                Terms acknowledgeIdsCount = searchResponse.getAggregations().get("acknowledgeIdsCount");
                if (acknowledgeIdsCount == null) {
                    return Collections.emptyList();
                }

                for (Terms.Bucket bucket : acknowledgeIdsCount.getBuckets()) {
                    Filter answerOptionCountFilter = bucket.getAggregations().get("valid_answer_count_filter");
                    ParsedValueCount validAnswerCount = answerOptionCountFilter.getAggregations().get("validAnswerCount");
                    int validAnswerCountValue = (int) validAnswerCount.getValue();

                    Filter rightCountFilter = bucket.getAggregations().get("right_filter");
                    ParsedValueCount rightCount = rightCountFilter.getAggregations().get("rightCount");
                    int rightCountValue = (int) rightCount.getValue();

                    UserKnowledgeStatic st = staticsMap.get((Long) bucket.getKeyAsNumber());
                    if (st != null) {
                        st.setFinishCount(validAnswerCountValue);
                        // Wrong is valid minus right. For example, 10 answers with an option A–D
                        // and 7 marked right give finishCount 10 and wrongCount 3.
                        st.setWrongCount(validAnswerCountValue - rightCountValue);
                        staticsMap.put((Long) bucket.getKeyAsNumber(), st);
                    }
                }
            } catch (Exception e) {
                log.error("queryUserRankByRange: es解析错误，e = ", e);
                return null;
            }
        } else {
            // ObjectUtils.isEmpty is true only for null here. An empty SearchResponse from
            // getRangeSearchResponse passes this check, so the try block below turns any failure
            // to read its aggregations into an empty list.
            if (ObjectUtils.isEmpty(searchResponse)) {
                return Collections.emptyList();
            }
            Aggregations aggregations;
            try {
                //拿到用户聚合数据
                aggregations = searchResponse.getAggregations();
                if (aggregations == null) {
                    return Collections.emptyList();
                }
            } catch (Exception e) {
                return Collections.emptyList();
            }
            CompositeAggregation acknowledgeIdsCount = aggregations.get("acknowledgeIdsCount");
            if (acknowledgeIdsCount == null) {
                return Collections.emptyList();
            }
            for (CompositeAggregation.Bucket bucket : acknowledgeIdsCount.getBuckets()) {
                // The composite key value is read as a Number and widened to long, so it matches
                // the Long keys of staticsMap whatever numeric type the key was parsed as.
                Long acknowledgeId = ((Number)bucket.getKey().get("acknowledgeIds")).longValue();
                Filter answerOptionCountFilter = bucket.getAggregations().get("valid_answer_count_filter");
                ParsedValueCount validAnswerCount = answerOptionCountFilter.getAggregations().get("validAnswerCount");
                int validAnswerCountValue = (int) validAnswerCount.getValue();

                Filter rightCountFilter = bucket.getAggregations().get("right_filter");
                ParsedValueCount rightCount = rightCountFilter.getAggregations().get("rightCount");
                int rightCountValue = (int) rightCount.getValue();

                UserKnowledgeStatic st = staticsMap.get(acknowledgeId);
                if (st != null) {
                    st.setFinishCount(validAnswerCountValue);
                    st.setWrongCount(validAnswerCountValue - rightCountValue);
                    staticsMap.put(acknowledgeId, st);
                }
            }
        }

        // The updated statistics are fed to buildChildAccuracy, so each node's accuracy here
        // reflects only the range counts of its subtree.
        statics = new ArrayList<>(staticsMap.values());

        List<KnowledgeAccuracy> respList = Lists.newArrayList();
        List<KnowledgePoint> firstLevelList = orgList.stream().
                filter(a -> a.getLevel() == 0).collect(Collectors.toList());

        for (KnowledgePoint point : firstLevelList) {
            KnowledgeAccuracy accuracy = buildChildAccuracy(bizId, point, statics);
            // When false, only the level-0 entries are returned, and their children stay unset.
            if(isChildKnowledgeTag) {
                List<KnowledgeAccuracy> children = Lists.newArrayList();
                List<KnowledgePoint> secondLevelList = orgList.stream().
                        filter(a -> a.getPid().equals(point.getId())).collect(Collectors.toList());

                for (KnowledgePoint sPoint : secondLevelList) {
                    KnowledgeAccuracy childAccuracy = buildChildAccuracy(bizId, sPoint, statics);
                    children.add(childAccuracy);
                }
                accuracy.setChildren(children);

            }
            respList.add(accuracy);
        }

        return respList;
    }


    @Override
    public LearningReportRsp querySecondReportRange(LearningReportReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        long bizId = userInfo.getBizId();

        Long userId = -1L;
        if (userInfo.getId() != null) {
            userId = userInfo.getId();
        }

        return querySecondReportRangeByUserId(executeSearchRank(req, bizId), userId);
    }

    @Override
    public SearchResponse executeSearchRank(LearningReportReq req, Long bizId) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId));
        if (req.getStartDate() != null || req.getEndDate() != null) {
            RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery("createTime");
            if (req.getStartDate() != null) {
                rangeQuery = rangeQuery.gte(req.getStartDate().getTime());
            }
            if (req.getEndDate() != null) {
                rangeQuery = rangeQuery.lte(req.getEndDate().getTime());
            }
            boolQueryBuilder.must(rangeQuery);
        }
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.aggregation(AggregationBuilders.terms("userAnswerCount")
                .field("userId")
                .size(10000)
                .order(BucketOrder.count(false))
                .subAggregation(AggregationBuilders.filter("valid_answer_count_filter",
                                QueryBuilders.boolQuery().should(QueryBuilders.termsQuery("answer.keyword", "A", "B", "C", "D")))
                        .subAggregation(AggregationBuilders.count("validAnswerCount").field("userId")))
                .subAggregation(AggregationBuilders.filter("right_filter", QueryBuilders.boolQuery().should(QueryBuilders.termQuery("answerIsRight", 1)))
                        .subAggregation(AggregationBuilders.count("rightCount").field("userId"))));

        searchSourceBuilder.size(0);
        SearchRequest searchRequest = new SearchRequest(getIndexName(bizId));
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        try {
            return client.search(searchRequest,
                    new Header[0]);
        } catch (Exception e) {
            log.error("queryByParam: es查询异常，e = ", e);
            return null;
        }

    }

    @Override
    public LearningReportRsp querySecondReportRangeByUserId(SearchResponse searchResponse, Long userId) {
        long userRank = 1;
        long answerCount = 0;
        String accuracyRate = "0%";

        try {
            Terms userAnswerCount = searchResponse.getAggregations().get("userAnswerCount");
            if (userAnswerCount == null) {
                return null;
            }

            for (Terms.Bucket bucket : userAnswerCount.getBuckets()) {
                if (bucket.getKeyAsNumber().longValue() != userId.longValue()) {
                    userRank++;
                } else {
                    // questionTotal is the bucket's document count, which includes answers without
                    // an A–D option, while accuracy is based only on the valid answers.
                    answerCount = bucket.getDocCount();

                    Filter answerOptionCountFilter = bucket.getAggregations().get("valid_answer_count_filter");
                    ParsedValueCount validAnswerCount = answerOptionCountFilter.getAggregations().get("validAnswerCount");
                    int validAnswerCountValue = (int) validAnswerCount.getValue();

                    Filter rightCountFilter = bucket.getAggregations().get("right_filter");
                    ParsedValueCount rightCount = rightCountFilter.getAggregations().get("rightCount");
                    int rightCountValue = (int) rightCount.getValue();

                    accuracyRate = FormatUtils.getRightRateWithValidAnswer(validAnswerCountValue, rightCountValue);
                    break;
                }
            }
            if (answerCount == 0) {
                return null;
            }
        } catch (Exception e) {
            log.error("queryUserRankByRange: es解析错误，e = {}", e.getMessage());
            return null;
        }

        LearningReportRsp resp = new LearningReportRsp();

        // Both values are narrowed to int; they fit as long as the counts stay within the
        // 10000-bucket limit and the int range.
        resp.setRank((int) userRank);
        resp.setQuestionTotal((int) answerCount);

        KnowledgeAccuracy accuracy = new KnowledgeAccuracy();
        accuracy.setName("正确率");
        accuracy.setNum("");
        accuracy.setAccuracy(accuracyRate);
        resp.setAccuracy(accuracy);
        return resp;
    }
}
