/*
 * Stand-in for the SCRM system's official-account template message request DTO.
 */
package com.kuaike.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class SendOfficialMsgReq implements Serializable {
    private Long bizId;
    /** OfficialMsgTypeEnum value */
    private Integer msgType;
    /** 接收人 unionId */
    private Set<String> unionIds;
    private String content;
    /** 跳转小程序 appId, null when there is none */
    private String appId;
    private String pagePath;
}
