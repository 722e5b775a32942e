/*
 * Request body naming one exam usage and its enable flag.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import lombok.Data;

/**
 * 启用/禁用试卷用途
 */
@Data
public class ExamUsageEnableReq {

    private String num;

    /**
     * 1启用 0禁用
     */
    private Integer enable;
}
