package cn.mirevo.teach.assistant.classmanager.dto;

import lombok.Data;

/**
 * @className:ExamImportItemDto
 * @description: 导入的单题答案
 */
@Data
public class ExamImportItemDto {

    /**
     * 题目序号
     */
    private Integer seq;

    /**
     * 答案
     */
    private String answer;
}
