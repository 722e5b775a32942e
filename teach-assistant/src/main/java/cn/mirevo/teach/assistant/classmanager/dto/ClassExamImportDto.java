package cn.mirevo.teach.assistant.classmanager.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * @className:ClassExamImportDto
 */
@Data
public class ClassExamImportDto {

    /**
     * 考试ticket流水号
     */
    private String ticketNum;

    /**
     * 考试成绩
     */
    private BigDecimal examScore;

    /**
     * 成绩详情
     */
    private List<ExamImportItemDto> itemDtoList;
}
