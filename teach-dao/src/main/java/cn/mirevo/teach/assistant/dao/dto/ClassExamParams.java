/*
 * Mutable holder of ids, a name, a type, a user-id set and paging values; Lombok @Data generates
 * accessors, equals and hashCode.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Set;

@Data
public class ClassExamParams {

    private Long bizId;

    private Integer type;

    private String examName;

    private PageDto pageDto;

    private Set<Long> managerUserIds;

    private Long classId;

    /**
     * Boxed, so it may be null as well as true or false.
     */
    private Boolean isQueryExpired;

    private Long usageId;
}
