/*
 * Stand-in for the SCRM system's SMS request DTO (a notice message to one mobile).
 */
package com.kuaike.scrm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

@Data
public class ScrmSendSmsReqDto implements Serializable {
    private Long bizId;
    private String corpId;
    /** 发送人, -1 for the system */
    private Long userId;
    private String mobile;
    private String content;
}
