/*
 * Lists a teacher's classes by filling a request for the trade class service, and sends class
 * ranking notices in two stages. rankNotice refreshes the rank log through UserRankService, reads
 * each student's rank status from the rank log mapper in batches of 100, and publishes one Kafka
 * message per batch. handleNoticeMsg takes a NoticeMessage of that shape and pushes a rise or fall
 * notice to each student through the official push service. The logged-in user's business id
 * scopes every query and message.
 */
package cn.mirevo.teach.assistant.classmanager.service.impl;

import cn.mirevo.teach.assistant.classmanager.dto.NoticeMessage;
import cn.mirevo.teach.assistant.classmanager.dto.NoticeMsgDto;
import cn.mirevo.teach.assistant.classmanager.dto.RankUpdateReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassListReqDto;
import cn.mirevo.teach.assistant.classmanager.req.RankNoticeReq;
import cn.mirevo.teach.assistant.classmanager.service.ClassService;
import cn.mirevo.teach.assistant.classmanager.service.UserRankService;
import cn.mirevo.teach.assistant.dao.mapper.StuRankLogMapper;
import cn.mirevo.teach.assistant.system.enums.MsgContentEnum;
import cn.mirevo.teach.assistant.system.service.OfficialPushService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.service.UserRoleCommonService;
import cn.mirevo.teach.common.utils.KafkaClientUtils;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.trade.dto.ClassListReq;
import cn.mirevo.trade.dto.ClassListResp;
import cn.mirevo.trade.dto.TradeListResp;
import cn.mirevo.trade.service.TradeClassService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
  * 班级信息 服务实现类
 * </p>
 *
 */
@Slf4j
@Service
public class ClassServiceImpl implements ClassService {

    @Autowired
    private TradeClassService tradeClassService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private StuRankLogMapper stuRankLogMapper;

    @Autowired
    private OfficialPushService pushService;
    @Autowired
    private KafkaClientUtils kafkaClient;

    /**
     * Kafka topic that rankNotice publishes to; falls back to dev_notice_msg_topic when the
     * property is not set.
     */
    @Value("${kafka.topic.noticeMsg:dev_notice_msg_topic}")
    private String topic;

    @Autowired
    private UserRankService userRankService;

    /**
     * Page path sent with every ranking push; left empty when the property is not set.
     */
    @Value("${notice.pagePath.rank:}")
    private String rankPagePath;

    @Override
    public List<ClassListResp> classList(ClassListReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        // Guava throws IllegalArgumentException here, so a request without a user or business id
        // never reaches the trade service.
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");

        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        String corpId = currentUserInfo.getCorpId();
        log.info("classList: bizId:{},userId:{},req:{}", bizId, userId, reqDto);

        ClassListReq req = new ClassListReq();
        req.setBizId(bizId);
        req.setCorpId(corpId);
        req.setUserId(userId);
        req.setBizUnitCode(reqDto.getBizUnitCode());
        req.setExamTypeCode(reqDto.getExamTypeCode());
        req.setClassStartDate2(reqDto.getClassStartDate2());
        req.setClassStartDate1(reqDto.getClassStartDate1());
        req.setClassCode(reqDto.getClassCode());
        req.setClassName(reqDto.getClassName());
        req.setPageDto(reqDto.getPageDto());
        req.setExamPeriod(reqDto.getExamPeriod());

        // 授课人
        if (reqDto.getTeacherId() == null) {
            // With no teacher given, the caller is the teacher filter: user 42 sending a null
            // teacherId queries classes taught by 42.
            req.setTeacherId(userId);
        } else {
            req.setTeacherId(reqDto.getTeacherId());
        }
        // 业务管理员（管理的班级数据，需要查询）
        if (reqDto.getSuperVisorIds() == null) {
            // Only a null supervisor list triggers the lookup of the caller's managed user ids; an
            // empty non-null list is passed on as empty.
            Set<Long> managerUserIds = userRoleCommonService.getManageUserIds();
            req.setSuperVisorIds(new ArrayList<>(managerUserIds));
        } else {
            req.setSuperVisorIds(new ArrayList<>(reqDto.getSuperVisorIds()));
        }

        log.info("classList req: {}", req);
        TradeListResp resp = tradeClassService.list(req);
        // A null response yields an empty list and leaves the request's page info as the caller
        // sent it.
        if (resp == null) {
            log.info("classList get resp is empty");
            return Collections.emptyList();
        }

        // Paging comes back by changing the caller's own request object, so the caller reads
        // totals from the object it passed in.
        reqDto.setPageDto(resp.getPageDto());

        return resp.getList();
    }

    @Override
    public void rankNotice(RankNoticeReq req) {
        log.info("rankNotice: req:{}", req);
        // Same user and business checks as classList, via baseValidate.
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("rankNotice: bizId:{},userId:{},req:{}", bizId, userId, req);

        req.validate();

        Set<Long> stuIds;

        // Only an isSelectAll of exactly 1 selects every student in the business; any other value,
        // null included, uses the given class codes.
        if (NumberUtils.INTEGER_ONE.equals(req.getIsSelectAll())) {
            stuIds = tradeClassService.getStuIdsByBizId(bizId);
        } else {
            stuIds = tradeClassService.getStuIdsByClassCodes(bizId, req.getClassCodes());
        }

        // An empty student set stops the call before the rank log refresh and before any message
        // is sent.
        if (CollectionUtils.isEmpty(stuIds)) {
            log.info("rankNotice: 班级下无学员，bizId:{}, classCodes:{}", bizId, req.getClassCodes());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级下无学员");
        }


        // 刷新排名日志
        RankUpdateReq rankUpdateReq = new RankUpdateReq();
        // The refresh finishes before the status reads below, which read the rank log of the same
        // business.
        rankUpdateReq.setBizIds(Lists.newArrayList(bizId));
        userRankService.refreshRankLogTask(rankUpdateReq);

        Set<Long> failedStuIds = Sets.newHashSet();
        // 每 100 个学员一组
        Lists.partition(Lists.newArrayList(stuIds), 100).forEach(list -> {
            Map<Long, Integer> rankStatusMap = stuRankLogMapper.queryRankStatusByUserIds(bizId, list);

            List<NoticeMsgDto> dtoList = Lists.newArrayList();

            for (Long stuId : list) {
                Integer rankStatus = rankStatusMap.get(stuId);
                // A student missing from the status map is logged as failed but still notified
                // with status 0, which handleNoticeMsg sends as a rise notice.
                if (rankStatus == null) {
                    failedStuIds.add(stuId);
                    rankStatus = 0;
                }
                NoticeMsgDto dto = new NoticeMsgDto();
                dto.setStudentId(stuId);
                dto.setRankStatus(rankStatus);
                dtoList.add(dto);
            }

            if (CollectionUtils.isNotEmpty(dtoList)) {
                // 发送排名通知
                NoticeMessage message = new NoticeMessage();
                message.setBizId(bizId);
                message.setMsgDtoList(dtoList);

                String json = JacksonUtil.obj2Str(message);
                // Each message gets a fresh random UUID as its key.
                kafkaClient.sendMessage(topic, UUID.randomUUID().toString(), json);
            }
        });



        log.info("rankNotice: 发送排名通知，bizId:{}, stuIds:{}, failedStuIds:{}", bizId, stuIds, failedStuIds);
    }

    @Override
    public void handleNoticeMsg(NoticeMessage msg) {
        log.info("handleNoticeMsg: msg:{}", msg);

        Long bizId = msg.getBizId();

        // There is no null check on the message or its list, so a null list throws
        // NullPointerException at the loop.
        List<NoticeMsgDto> dtoList = msg.getMsgDtoList();



        // 发送消息
        for (NoticeMsgDto msgDto : dtoList) {

            Integer rankStatus = msgDto.getRankStatus();

            if (rankStatus == null) {
                // A missing status is treated as 0.
                rankStatus = 0;
            }

            // Failures are caught per student, so one failed push is logged and the remaining
            // students are still notified.
            try {
                // The sign chooses the template and the value is the magnitude: 3 sends
                // RANKING_CONTENT_UP with 3, -2 sends RANKING_CONTENT_DOWN with 2, 0 sends UP with
                // 0.
                if (rankStatus >= 0) {
                    pushService.push(bizId, Lists.newArrayList(msgDto.getStudentId()), MsgContentEnum.RANKING_CONTENT_UP, Lists.newArrayList(rankStatus), rankPagePath);
                } else {
                    pushService.push(bizId, Lists.newArrayList(msgDto.getStudentId()), MsgContentEnum.RANKING_CONTENT_DOWN, Lists.newArrayList(Math.abs(rankStatus)), rankPagePath);
                }
            } catch (Exception e) {
                log.error("排名通知异常, e = ", e);
            }
        }
    }

    /**
     * Returns the current user only after the user and its business id are checked to be non-null.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        return currentUserInfo;
    }
}
