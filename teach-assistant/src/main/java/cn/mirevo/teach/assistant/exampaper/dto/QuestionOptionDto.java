package cn.mirevo.teach.assistant.exampaper.dto;

import lombok.Data;

/**
 * 题目选项, 题目的选项字段存的是它的JSON数组
 */
@Data
public class QuestionOptionDto {
    /**
     * 选项内容(html)
     */
    private String label;
}
