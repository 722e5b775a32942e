/*
 * Keeps per-business student rankings in step with how many questions each student has finished.
 * updateUserRank and updateUserRankTask fetch per-user finished counts from the answer search
 * service and upsert them into total-rank rows. They then reread every row of the business and
 * assign ranks from the stored counts, so ranking must run after the upsert. refreshRankLogTask
 * copies each business's current ranks into a log table with the change since the last logged
 * rank. clearRankLogJob deletes log rows older than two weeks.
 */
package cn.mirevo.teach.assistant.classmanager.service.impl;

import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.classmanager.dto.RankUpdateReq;
import cn.mirevo.teach.assistant.classmanager.dto.UserRankDto;
import cn.mirevo.teach.assistant.classmanager.req.UserRankReq;
import cn.mirevo.teach.assistant.classmanager.service.UserRankService;
import cn.mirevo.teach.assistant.dao.entity.StuRankLog;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuRankLogMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.enums.ExamStatusEnum;
import cn.mirevo.teach.common.utils.FormatUtils;
import cn.mirevo.teach.common.utils.IdGen;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserRankServiceImpl implements UserRankService {
    private static final Logger log = LoggerFactory.getLogger(UserRankServiceImpl.class);

    @Autowired
    private IdGen idGen;

    @Autowired
    private StuTotalRankMapper stuTotalRankMapper;

    @Autowired
    private AnswerEsService answerEsService;

    @Autowired
    private StuRankLogMapper stuRankLogMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private ExamResultMapper examResultMapper;

    @Override
    public void updateUserRank(RankUpdateReq req) {
        Long bizId = req.getBizId();
        Set<Long> userIds = req.getUserIds();
        log.info("updateUserRank: with bizId={}, userIds={}", bizId, userIds);
        if (bizId == null || CollectionUtils.isEmpty(userIds)) {
            log.warn("updateUserRank: 输入不能为空，bizId:{},userIds:{}", bizId, userIds);
            return;
        }
        // 插入坐标思路：基于根据user聚合的es数据，整理数据，落库stu_total_rank刷新排名
        insertOrUpdateRank(bizId, userIds);
        // 设置排名
        setRankForUser(bizId);
    }

    /**
     * Users the search service returns no row for are left untouched. Existing rows get only
     * finishCount and updateTime changed, and their rank is kept until setRankForUser runs.
     */
    private void insertOrUpdateRank(Long bizId, Set<Long> userIds) {
        // 从es按用户统计已完成题数
        UserRankReq userRankReq = new UserRankReq();
        userRankReq.setBizId(bizId);
        userRankReq.setUserIds(Lists.newArrayList(userIds));
        List<UserRankDto> userRankDtoList = answerEsService.queryUserRankByParam(userRankReq);
        if (CollectionUtils.isEmpty(userRankDtoList)) {
            log.info("updateUserRank: answer表无数据，bizId:{},userId:{}", bizId, userIds);
            return;
        }

        List<StuTotalRank> existRankList = stuTotalRankMapper.queryListByUserIds(bizId, userIds);
        // If a user has several stored rows, the merge function keeps the last one, so only that
        // row is updated.
        Map<Long, StuTotalRank> existMap = existRankList.stream().collect(Collectors.toMap(StuTotalRank::getUserId, a -> a, (u, v) -> v));
        List<StuTotalRank> insertList = Lists.newArrayList();
        List<StuTotalRank> updateList = Lists.newArrayList();
        for (UserRankDto rankDto : userRankDtoList) {
            Long userId = rankDto.getUserId();
            if (existMap.containsKey(userId)) {
                // 更新
                StuTotalRank updateRank = existMap.get(userId);
                updateRank.setFinishCount(rankDto.getFinishCount());
                updateRank.setUpdateTime(new Date());
                updateList.add(updateRank);
            } else {
                // 插入
                StuTotalRank newRank = toStuTotalRank(bizId, rankDto);
                insertList.add(newRank);
            }
        }
        log.info("更新userTotalRank: insertList.size:{}, updateList.size:{}", insertList.size(), updateList.size());
        if (CollectionUtils.isNotEmpty(insertList)) {
            // Writes go in chunks of 100; for example, 230 new rows become batches of 100, 100 and
            // 30.
            Lists.partition(insertList, 100).forEach(list -> {
                stuTotalRankMapper.batchInsert(list);
            });
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            Lists.partition(updateList, 100).forEach(list -> {
                stuTotalRankMapper.batchUpdate(list);
            });
        }
    }

    /**
     * Ranks are computed over every stored row of the business, including users not in the current
     * request.
     */
    private void setRankForUser(Long bizId) {
        List<StuTotalRank> updateRankList = getTotalRankList(bizId);
        // 收集已完成题数
        List<Integer> finishCountList = updateRankList.stream().map(StuTotalRank::getFinishCount).collect(Collectors.toList());
        // 得到按分数排序的名次
        Map<Integer, Integer> rankMap = FormatUtils.getRankByScoreInt(finishCountList);
        for (StuTotalRank totalRank : updateRankList) {
            // A row whose count has no key in the map keeps whatever rank it already had.
            if (rankMap.containsKey(totalRank.getFinishCount())) {
                totalRank.setUserRank(rankMap.get(totalRank.getFinishCount()));
            }
        }
        if (CollectionUtils.isNotEmpty(updateRankList)) {
            // Every row of the business is written back, whether or not its rank changed.
            Lists.partition(updateRankList, 100).forEach(list -> {
                stuTotalRankMapper.batchUpdate(list);
            });
        }
    }

    /**
     * Counts first, then reads pages of 500 by offset, and returns an empty list when the count is
     * zero.
     */
    private List<StuTotalRank> getTotalRankList(Long bizId) {
        List<StuTotalRank> resultList = Lists.newArrayList();
        int totalCount = stuTotalRankMapper.countListByBizId(bizId);
        if (totalCount == 0) {
            return resultList;
        }
        int pageSize = 500;
        // Rounds up to cover a partial last page: 1201 rows gives 1201/500 = 2 plus 1 for the
        // remainder 201, so 3 pages at offsets 0, 500 and 1000.
        int totalPage = totalCount / pageSize + (totalCount % pageSize == 0 ? 0 : 1);
        for (int i = 0; i < totalPage; i++) {
            List<StuTotalRank> pageList = stuTotalRankMapper.queryListByBizId(bizId, pageSize, i * pageSize);
            if (CollectionUtils.isNotEmpty(pageList)) {
                resultList.addAll(pageList);
            }
        }
        return resultList;
    }

    /**
     * Looks up last logged ranks 100 user ids at a time. The chunks come from a set and do not
     * overlap, so putAll never overwrites an entry. An empty set yields no chunks and an empty
     * map.
     */
    private Map<Long, Integer> getUserLastRankMap(Long bizId, Set<Long> userIds) {
        Map<Long, Integer> resultMap = Maps.newHashMap();
        Lists.partition(Lists.newArrayList(userIds), 100).forEach(list -> {
            Map<Long, Integer> lastRankMap = stuRankLogMapper.queryRankByUserIds(bizId, list);
            if (MapUtils.isNotEmpty(lastRankMap)) {
                resultMap.putAll(lastRankMap);
            }
        });
        return resultMap;
    }

    private void refreshRankLog(RankUpdateReq req) {
        log.info("refreshRankLog: req:{}", req);
        Long bizId = req.getBizId();
        // A null bizId raises IllegalArgumentException before any query runs.
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        List<StuTotalRank> existRankList = getTotalRankList(bizId);
        Set<Long> existUserIds = existRankList.stream().map(StuTotalRank::getUserId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, Integer> lastRankMap = getUserLastRankMap(bizId, existUserIds);
        List<StuRankLog> insertList = Lists.newArrayList();
        for (StuTotalRank totalRank : existRankList) {
            Long userId = totalRank.getUserId();
            Integer rank = totalRank.getUserRank();
            // A row not yet ranked counts as rank 0 when the change is computed. The log row
            // itself still copies the null rank from the total-rank row.
            if (rank == null) {
                rank = 0;
            }
            StuRankLog rankLog = toStuRankLog(totalRank);
            Integer lastRank = lastRankMap.get(userId);
            if (lastRank == null) {
                lastRank = 0;
            }
            // The change is the previous rank minus the current one, so it is positive when the
            // rank number fell. For example, last 5 and now 3 gives 2. With no earlier log entry,
            // lastRank is 0, so rank 3 gives -3.
            int userRankStatus = lastRank - rank;
            // Replaces the 0 that toStuRankLog put in as the starting value.
            rankLog.setRankStatus(userRankStatus);
            insertList.add(rankLog);
        }
        log.info("刷新排名log表，insertList.size:{}", insertList.size());
        if (CollectionUtils.isNotEmpty(insertList)) {
            Lists.partition(insertList, 100).forEach(list -> {
                stuRankLogMapper.batchInsert(list);
            });
        }
    }

    @Override
    public void refreshRankLogTask(RankUpdateReq req) {
        log.info("refreshRankLogTask: req:{}", req);
        Set<Long> allBizIds = getAllBiz(req);
        if (CollectionUtils.isEmpty(allBizIds)) {
            return;
        }
        for (Long bizId : allBizIds) {
            RankUpdateReq rankUpdateReq = new RankUpdateReq();
            rankUpdateReq.setBizId(bizId);
            refreshRankLog(rankUpdateReq);
        }
    }

    private Set<Long> getAllBiz(RankUpdateReq req) {
        // 查询bizIds
        Set<Long> allBizIds = Sets.newHashSet();
        // A null request or isAllBiz equal to 1 selects every business the mapper lists. Any other
        // value, including null, requires explicit bizIds, or IllegalArgumentException is thrown.
        // Duplicates collapse in the set: bizIds [7, 7, 9] gives {7, 9}.
        if (req != null && !NumberUtils.INTEGER_ONE.equals(req.getIsAllBiz())) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getBizIds()), "非所有商户时，bizIds必传");
            allBizIds.addAll(req.getBizIds());
        } else {
            List<Long> bizIds = businessCustomerMapper.getAllNormalBizIds();
            if (CollectionUtils.isNotEmpty(bizIds)) {
                allBizIds.addAll(bizIds);
            } else {
                log.info("getAllBiz: 无有效商户,req:{}", req);
            }
        }
        return allBizIds;
    }

    @Override
    public void clearRankLogJob() {
        long begin = System.currentTimeMillis();
        // The cutoff is now minus two weeks, and the mapper receives it as the bound for deletion.
        // The log line reports the deleted count and the elapsed milliseconds.
        Date date = DateUtils.addWeeks(new Date(), -2);
        int count = stuRankLogMapper.clearRankLog(date);
        log.info("clearRankLog: 清除刷题log表, count:{}, takes time:{}", count, (System.currentTimeMillis() - begin));
    }

    @Override
    public void updateUserRankTask(RankUpdateReq req) {
        log.info("updateUserRankTask: req:{}", req);
        Set<Long> allBizIds = getAllBiz(req);
        if (CollectionUtils.isEmpty(allBizIds)) {
            return;
        }
        for (Long bizId : allBizIds) {
            // Only users with a committed exam result for the business are refreshed here.
            List<Long> userIds = examResultMapper.queryUserIdsByStatus(bizId, ExamStatusEnum.COMMIT.getValue());
            if (CollectionUtils.isEmpty(userIds)) {
                log.info("updateUserRankTask: 无已提交的学员 bizId:{}", bizId);
                continue;
            }
            log.info("updateUserRankTask: bizId:{}, size:{}", bizId, userIds.size());
            // Each chunk of 100 users makes its own search query and upsert.
            Lists.partition(userIds, 100).forEach(list -> {
                insertOrUpdateRank(bizId, Sets.newHashSet(list));
            });
            // Ranking runs once per business after all chunks are stored, so every chunk's counts
            // are included before any rank is assigned.
            setRankForUser(bizId);
        }
    }

    private StuRankLog toStuRankLog(StuTotalRank totalRank) {
        // One timestamp serves as rank, create and update time, so the three always match. Creator
        // and updater are set to -1 and fkId is left null.
        Date cDate = new Date();
        StuRankLog rankLog = new StuRankLog();
        rankLog.setBizId(totalRank.getBizId());
        rankLog.setNum(idGen.getNum());
        rankLog.setUserId(totalRank.getUserId());
        rankLog.setRankTime(cDate);
        rankLog.setUserRank(totalRank.getUserRank());
        rankLog.setFinishCount(totalRank.getFinishCount());
        rankLog.setFkId(null);
        rankLog.setRankStatus(0);
        rankLog.setCreateBy(-1L);
        rankLog.setCreateTime(cDate);
        rankLog.setUpdateBy(-1L);
        rankLog.setUpdateTime(cDate);
        return rankLog;
    }

    private StuTotalRank toStuTotalRank(Long bizId, UserRankDto userRankDto) {
        Date cDate = new Date();
        StuTotalRank stuTotalRank = new StuTotalRank();
        stuTotalRank.setBizId(bizId);
        stuTotalRank.setNum(idGen.getNum());
        stuTotalRank.setUserId(userRankDto.getUserId());
        stuTotalRank.setFinishCount(userRankDto.getFinishCount());
        stuTotalRank.setCreateBy(-1L);
        stuTotalRank.setCreateTime(cDate);
        stuTotalRank.setUpdateBy(-1L);
        stuTotalRank.setUpdateTime(cDate);
        // 排名后续刷新
        stuTotalRank.setUserRank(null);
        return stuTotalRank;
    }

}
