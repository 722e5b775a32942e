/*
 * Lombok @Data holder for organisation filters: business id, name text, an id set and paging
 * input.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Set;

@Data
public class OrgQueryParams {

    private Long bizId;
    private String orgName;
    private Set<Long> ids;
    private PageDto pageDto;
}
