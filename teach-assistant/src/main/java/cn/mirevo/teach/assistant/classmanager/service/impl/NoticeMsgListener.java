/*
 * Parses each notice message from JSON and passes it unchanged to the class service, which does
 * all the handling.
 */
package cn.mirevo.teach.assistant.classmanager.service.impl;

import cn.mirevo.teach.assistant.classmanager.dto.NoticeMessage;
import cn.mirevo.teach.assistant.classmanager.service.ClassService;

import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * Hands each rank notice that ClassServiceImpl.rankNotice sends on kafka.topic.noticeMsg on to
 * ClassService.handleNoticeMsg.
 */
@Component
public class NoticeMsgListener {

    @Autowired
    private ClassService classService;

    /**
     * Uses the topic dev_notice_msg_topic when kafka.topic.noticeMsg is not set; a parse failure
     * throws IOException to the listener container.
     */
    @KafkaListener(topics = "${kafka.topic.noticeMsg:dev_notice_msg_topic}")
    public void onNoticeMsg(String json) throws IOException {
        classService.handleNoticeMsg(JacksonUtil.str2Obj(json, NoticeMessage.class));
    }
}
