/*
 * Mutable holder for query filters, with every field null until set; Lombok @Data generates its
 * getters, setters, equals, hashCode and toString.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Collection;
import java.util.Set;

/**
 * 知识点查询参数
 */
@Data
public class KnowQueryParams {

    private Long bizId;
    /**
     * 知识点id列表
     */
    private Set<Long> ids;

    /**
     * 知识点编码列表
     */
    private Collection<String> nums;

    /**
     * 名称
     */
    private String name;

    /**
     * 考试id
     */
    private Long classExamId;

    private Collection<Long> knowledgeIds;

    /**
     * Paging input as a PageDto; it stays null when the caller sets none.
     */
    private PageDto pageDto;
}
