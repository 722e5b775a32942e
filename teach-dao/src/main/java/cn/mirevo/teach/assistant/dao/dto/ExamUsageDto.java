/*
 * Links a usage id to an exam id and a source flag.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

/**
 * Lombok names the primitive flag's accessors isWantiku() and setWantiku().
 */
@Data
public class ExamUsageDto {
    /** 使用id */
    private Long usageId;

    /** 考试id */
    private Long examId;

    /** 是否来源于万题库 */
    private boolean isWantiku;
}
