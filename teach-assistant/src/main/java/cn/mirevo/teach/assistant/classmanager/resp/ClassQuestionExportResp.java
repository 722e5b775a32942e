/*
 * Row model for an EasyExcel export of per-question statistics, each column 15 characters wide;
 * only fields annotated with @ExcelProperty become columns.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

@Data
@ColumnWidth(value = 15)
@ExcelIgnoreUnannotated
public class ClassQuestionExportResp {

    @ExcelProperty("题号")
    private Integer seq;

    @ExcelProperty("题干")
    private String description;

    @ExcelProperty("部分")
    private String partName;

    /**
     * The knowledge points are held as one string because a single cell cannot hold the list that
     * ClassQuestionResp carries.
     */
    @ExcelProperty("知识点")
    private String knowledgeStr;

    @ExcelProperty("正确答案")
    private String rightAnswer;

    @ExcelProperty("答题人数")
    private Integer answerCount;

    @ExcelProperty("答错人数")
    private Integer wrongCount;

    /**
     * Preformatted text, like wrongRate in the knowledge export, so no numeric cell is written.
     */
    @ExcelProperty("正确率")
    private String rightRate;

}
