/*
 * Stand-in for the SCRM system's organisation service, which is another system and cannot be had
 * here: it answers from the organisations (体系) it holds in memory, added with addOrg.
 */
package com.kuaike.scrm.common.service.stand;

import com.kuaike.scrm.common.service.ScrmOrgService;
import com.kuaike.scrm.common.service.dto.resp.ScrmOrgRespDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ScrmOrgServiceStandIn implements ScrmOrgService {

    /** bizId -> org id -> org, in the order added */
    private final Map<Long, Map<Long, ScrmOrgRespDto>> orgs = new LinkedHashMap<>();

    @Override
    public synchronized List<ScrmOrgRespDto> queryList(Long bizId) {
        List<ScrmOrgRespDto> result = new ArrayList<>();
        for (ScrmOrgRespDto org : orgs.getOrDefault(bizId, new LinkedHashMap<>()).values()) {
            ScrmOrgRespDto copy = new ScrmOrgRespDto();
            copy.setId(org.getId());
            copy.setName(org.getName());
            result.add(copy);
        }
        return result;
    }

    /** adds an organisation to a business, or renames the one with its id */
    public synchronized void addOrg(Long bizId, Long id, String name) {
        if (bizId == null || id == null) {
            throw new IllegalArgumentException("bizId and id are required");
        }
        ScrmOrgRespDto org = new ScrmOrgRespDto();
        org.setId(id);
        org.setName(name);
        orgs.computeIfAbsent(bizId, k -> new LinkedHashMap<>()).put(id, org);
    }
}
