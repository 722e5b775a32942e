/*
 * Stand-in for the SCRM system's official-account message service, which is another system and
 * cannot be had here. ScrmOfficialMsgServiceStandIn keeps what it is asked to send.
 */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.req.SendOfficialMsgReq;

import java.util.List;

public interface ScrmOfficialMsgService {

    /**
     * 关注了公众号的 unionId, among those given
     */
    List<String> getExistUnionIds(List<String> unionIds);

    /**
     * 发送公众号模板消息
     */
    void sendOfficialTemplateMsg(SendOfficialMsgReq req);
}
