/*
 * One exported row per student, holding the student's name and exam ticket number.
 */
package cn.mirevo.teach.assistant.examticket.resp;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 准考证号导出行，列名取自 ExcelProperty
 */
@Data
public class ExamTicketExportResp {

    @ExcelProperty("学员姓名")
    private String name;

    @ExcelProperty("准考证号")
    private String ticketNum;
}
