/*
 * Stand-in for the SCRM system's SMS service, which is another system and cannot be had here.
 * ScrmSmsServiceStandIn keeps what it is asked to send.
 */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

public interface ScrmSmsService {

    /**
     * 商户是否开通短信服务
     */
    Boolean isOpenSms(Long bizId);

    /**
     * 发送通知短信
     */
    void sendNoticeSms(ScrmSendSmsReqDto reqDto);
}
