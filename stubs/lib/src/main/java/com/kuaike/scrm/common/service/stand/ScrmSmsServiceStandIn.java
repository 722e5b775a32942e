/*
 * Stand-in for the SCRM system's SMS service, which is another system and cannot be had here: it
 * sends nothing, it keeps every message it is asked to send, in memory, for a test (or whoever
 * runs the program) to read back, e.g. a verification code. SMS is open for a business unless
 * closed with setSmsOpen.
 */
package com.kuaike.scrm.common.service.stand;

import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ScrmSmsServiceStandIn implements ScrmSmsService {

    private final Map<Long, Boolean> smsOpen = new ConcurrentHashMap<>();

    private final List<ScrmSendSmsReqDto> sent = new ArrayList<>();

    @Override
    public Boolean isOpenSms(Long bizId) {
        return bizId != null && smsOpen.getOrDefault(bizId, Boolean.TRUE);
    }

    @Override
    public void sendNoticeSms(ScrmSendSmsReqDto reqDto) {
        if (reqDto == null || StringUtils.isBlank(reqDto.getMobile()) || StringUtils.isBlank(reqDto.getContent())) {
            throw new IllegalArgumentException("mobile and content are required");
        }
        if (!isOpenSms(reqDto.getBizId())) {
            throw new IllegalStateException("SMS is not open for bizId " + reqDto.getBizId());
        }
        ScrmSendSmsReqDto copy = new ScrmSendSmsReqDto();
        copy.setBizId(reqDto.getBizId());
        copy.setCorpId(reqDto.getCorpId());
        copy.setUserId(reqDto.getUserId());
        copy.setMobile(reqDto.getMobile());
        copy.setContent(reqDto.getContent());
        synchronized (sent) {
            sent.add(copy);
        }
        log.info("SMS kept, not sent: mobile={}, content={}", copy.getMobile(), copy.getContent());
    }

    /** opens or closes SMS for a business */
    public void setSmsOpen(Long bizId, boolean open) {
        smsOpen.put(bizId, open);
    }

    /** every message sent so far, oldest first */
    public List<ScrmSendSmsReqDto> getSentSms() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** the messages sent so far to a mobile, oldest first */
    public List<ScrmSendSmsReqDto> getSentSms(String mobile) {
        return getSentSms().stream().filter(sms -> Objects.equals(sms.getMobile(), mobile)).collect(Collectors.toList());
    }
}
