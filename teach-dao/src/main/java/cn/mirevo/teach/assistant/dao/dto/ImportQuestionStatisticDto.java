/*
 * Holds counts of imported questions by outcome: unhandled, ignored, added and updated.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

/**
 * Integer fields stay null until they are set.
 */
@Data
public class ImportQuestionStatisticDto {
    /** 未处理 */
    private Integer notDealCount;

    /** 忽略 */
    private Integer ignoreCount;

    /** 新增题目 */
    private Integer addCount;

    /** 更新题目 */
    private Integer updateCount;
}
