/*
 * Kafka message for one class join after an order: the business, the class and the ids of every
 * student joining it.
 */
package cn.mirevo.teach.assistant.classmanager.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * @className:OrderJoinClassDto
 * @description: 学员下单加入班级的消息
 */
@Data
public class OrderJoinClassDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 班级id
     */
    private Long classId;

    /**
     * 加入班级的学员id
     */
    private List<Long> studentIds;
}
