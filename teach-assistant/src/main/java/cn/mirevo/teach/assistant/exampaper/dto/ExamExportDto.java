package cn.mirevo.teach.assistant.exampaper.dto;

import lombok.Data;

/**
 * 导出服务的返回结果
 */
@Data
public class ExamExportDto {
    /**
     * 导出文件的下载地址
     */
    private String url;
}
