/*
 * Sends an official-account template message to students. Student ids are resolved to union ids
 * through the trade student service, then narrowed to those the message service reports as
 * existing, and the text is built from the enum's template. Each of the three lookups can end the
 * call early with only a log line, so nothing is sent and no error is raised. The organization's
 * applet app id, when there is one, is attached so the message can open a page.
 */
package cn.mirevo.teach.assistant.system.service.impl;

import cn.mirevo.teach.assistant.dao.mapper.AppletInfoMapper;
import cn.mirevo.teach.assistant.system.enums.MsgContentEnum;
import cn.mirevo.teach.assistant.system.service.OfficialPushService;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.service.TradeStudentService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmOfficialMsgService;
import com.kuaike.scrm.common.service.dto.req.SendOfficialMsgReq;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OfficialPushServiceImpl implements OfficialPushService {

    private static final Logger log = LoggerFactory.getLogger(OfficialPushServiceImpl.class);

    @Autowired
    private TradeStudentService tradeStudentService;
    @Autowired
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private ScrmOfficialMsgService officialMsgService;

    @Override
    public void push(Long bizId, Collection<Long> studentIds, MsgContentEnum msgType,
                     List<Object> params, String pagePath) {
        log.info("push with bizId={}, studentIds={}, msgType={}, params={}, pathPath={}",
                bizId, studentIds, msgType, params, pagePath);
        //查询所有的学生信息，并过滤掉没有绑定微信的学生信息
        List<StuInfoDto> stuInfoDtoList = tradeStudentService.getStuInfoByIds(Lists.newArrayList(studentIds));
        // No student records were found for the ids, so the call logs and stops without sending.
        if (CollectionUtils.isEmpty(stuInfoDtoList)) {
            log.info("push: 查不到学生信息, bizId:{}, studentIds:{}", bizId, studentIds);
            return;
        }
        // Students whose union id is null or blank cannot be reached, so they are dropped here.
        List<String> allUnionIds = stuInfoDtoList.stream().map(StuInfoDto::getUnionId)
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(allUnionIds)) {
            log.info("push: 无学生unionId信息, bizId:{}, studentIds:{}", bizId, studentIds);
            return;
        }
        // Only union ids returned by getExistUnionIds are messaged; an empty answer means there is
        // nobody to send to.
        List<String> existUnionIds = officialMsgService.getExistUnionIds(allUnionIds);
        if (CollectionUtils.isEmpty(existUnionIds)) {
            log.info("push: 无绑定的学员unionId, bizId:{}, allUnionIds:{}", bizId, allUnionIds);
            return;
        }
        //发送模板消息
        SendOfficialMsgReq msgReq = new SendOfficialMsgReq();
        msgReq.setBizId(bizId);
        msgReq.setMsgType(msgType.getMsgType().getValue());
        // The set drops repeated union ids, so no recipient is listed twice.
        msgReq.setUnionIds(Sets.newHashSet(existUnionIds));
        // The list is passed as one format argument, so {0} receives its toString. For example,
        // params [Math, 9:00] give "[Math, 9:00]", and the next line deletes every square bracket,
        // leaving "Math, 9:00".
        String message = MessageFormat.format(msgType.getContentTemplate(), params);
        msgReq.setContent(message.replaceAll("[\\[\\]]",""));
        //跳转小程序，没有小程序就传空
        String appId = appletInfoMapper.selectAppIdByBizId(bizId);
        if (StringUtils.isNotBlank(appId)) {
            msgReq.setAppId(appId);
            // A page path is used only together with an app id; without an applet it is ignored.
            if (StringUtils.isNotEmpty(pagePath)) {
                msgReq.setPagePath(pagePath);
            }
        } else {
            log.info("push: 当前企业无小程序, bizId:{}", bizId);
        }
        officialMsgService.sendOfficialTemplateMsg(msgReq);
        log.info("push: 发送通知，bizId:{}, msgReq:{}", bizId, msgReq);
    }

}
