/*
 * Stand-in for the SCRM system's organisation service, which is another system and cannot be had
 * here. ScrmOrgServiceStandIn answers from the organisations it holds.
 */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.ScrmOrgRespDto;

import java.util.List;

public interface ScrmOrgService {

    /**
     * 商户的体系列表
     */
    List<ScrmOrgRespDto> queryList(Long bizId);
}
