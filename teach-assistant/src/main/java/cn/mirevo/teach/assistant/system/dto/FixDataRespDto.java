package cn.mirevo.teach.assistant.system.dto;

import lombok.Data;

/**
 * Outcome of a fix-data import: the address of the result workbook.
 */
@Data
public class FixDataRespDto {

    /**
     * 导入结果文件地址
     */
    private String fileUrl;
}
