/*
 * Holds import task detail query filters: task id, minimum similarity, handled flag and paging.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * Wrapper field types let each filter stay null when unset.
 */
@Data
public class ImportQuestionTaskDetailQuery {
    /** 任务id */
    private Long taskId;

    /** 最小相似度 */
    private Double minSimilarity;

    /** 是否已处理 */
    private Integer haveDeal;

    /** 分页相关 */
    private PageDto pageDto;
}
