/*
 * Stand-in for the SCRM system's organisation (体系) DTO.
 */
package com.kuaike.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class ScrmOrgRespDto implements Serializable {
    private Long id;
    private String name;
}
