/*
 * Kafka payload for a rank notice: one business id and the rank states of a batch of its students,
 * sent as JSON.
 */
package cn.mirevo.teach.assistant.classmanager.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * @className:NoticeMessage
 * @description: 排名通知消息，一个商户的一批学员
 */
@Data
public class NoticeMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 学员排名状态列表
     */
    private List<NoticeMsgDto> msgDtoList;
}
