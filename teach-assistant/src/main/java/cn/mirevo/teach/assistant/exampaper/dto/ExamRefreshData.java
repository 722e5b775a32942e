/*
 * Holds only the business whose exam statistics are to be refreshed.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import lombok.Data;

/**
 * 刷新试卷统计数据的范围
 */
@Data
public class ExamRefreshData {
    private Long bizId;
}
