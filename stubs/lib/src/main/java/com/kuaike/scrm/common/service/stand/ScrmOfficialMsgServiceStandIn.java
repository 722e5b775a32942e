/*
 * Stand-in for the SCRM system's official-account message service, which is another system and
 * cannot be had here: it knows the WeChat users (union ids) that follow the official account,
 * added with addFollowers, and keeps every template message it is asked to send, in memory, for
 * a test to read back.
 */
package com.kuaike.scrm.common.service.stand;

import com.kuaike.scrm.common.service.ScrmOfficialMsgService;
import com.kuaike.scrm.common.service.dto.req.SendOfficialMsgReq;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ScrmOfficialMsgServiceStandIn implements ScrmOfficialMsgService {

    private final Set<String> followers = ConcurrentHashMap.newKeySet();

    private final List<SendOfficialMsgReq> sent = new ArrayList<>();

    @Override
    public List<String> getExistUnionIds(List<String> unionIds) {
        if (unionIds == null) {
            return new ArrayList<>();
        }
        return unionIds.stream().filter(followers::contains).distinct().collect(Collectors.toList());
    }

    @Override
    public void sendOfficialTemplateMsg(SendOfficialMsgReq req) {
        if (req == null || req.getMsgType() == null || req.getUnionIds() == null || req.getUnionIds().isEmpty()) {
            throw new IllegalArgumentException("msgType and unionIds are required");
        }
        SendOfficialMsgReq copy = new SendOfficialMsgReq();
        copy.setBizId(req.getBizId());
        copy.setMsgType(req.getMsgType());
        // only followers of the official account can receive it
        copy.setUnionIds(req.getUnionIds().stream().filter(followers::contains)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        copy.setContent(req.getContent());
        copy.setAppId(req.getAppId());
        copy.setPagePath(req.getPagePath());
        synchronized (sent) {
            sent.add(copy);
        }
        log.info("official message kept, not sent: {}", copy);
    }

    /** WeChat users that now follow the official account */
    public void addFollowers(Collection<String> unionIds) {
        followers.addAll(unionIds);
    }

    /** every message sent so far, oldest first, each with the followers it reached */
    public List<SendOfficialMsgReq> getSentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
