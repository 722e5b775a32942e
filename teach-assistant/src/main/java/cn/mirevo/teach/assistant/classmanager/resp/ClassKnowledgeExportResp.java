/*
 * Row model for an EasyExcel export of per-knowledge-point statistics, written as four columns,
 * each 15 characters wide.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

@Data
@ColumnWidth(value = 15)
@ExcelIgnoreUnannotated
public class ClassKnowledgeExportResp {

    @ExcelProperty("知识点名称")
    private String name;

    @ExcelProperty("题目数量")
    private Integer questionCount;

    @ExcelProperty("答错人数")
    private Integer wrongCount;

    /**
     * Kept as a String, so the rate goes into the cell as preformatted text rather than as a
     * number.
     */
    @ExcelProperty("错误率")
    private String wrongRate;

}
