/*
 * One row of the class score detail export; EasyExcel titles each column with its field's
 * @ExcelProperty header.
 */
package cn.mirevo.teach.assistant.classmanager.dto;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * @className:UserScoreExportDto
 * @description: 班级成绩明细导出DTO
 */
@Data
public class UserScoreExportDto {

    @ExcelProperty("学员名称")
    private String userName;

    @ExcelProperty("班级排名")
    private Integer rank;

    @ExcelProperty("答卷总排名")
    private Integer totalRank;

    /**
     * Score, correct rate, wrong-question numbers and commit time are strings, so they are written
     * to cells already formatted.
     */
    @ExcelProperty("分数")
    private String score;

    @ExcelProperty("正确率")
    private String examRightRateDesc;

    @ExcelProperty("错题数")
    private Integer errorCount;

    @ExcelProperty("错题号")
    private String wrongSeqs;

    @ExcelProperty("试卷状态")
    private String examStatusDesc;

    @ExcelProperty("考试提交时间")
    private String examCommitTime;

}
