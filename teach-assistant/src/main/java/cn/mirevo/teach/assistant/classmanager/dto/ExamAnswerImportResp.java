package cn.mirevo.teach.assistant.classmanager.dto;

import lombok.Data;

/**
 * @className:ExamAnswerImportResp
 * @description: 考试成绩导入结果
 */
@Data
public class ExamAnswerImportResp {

    /**
     * 导入结果文件地址
     */
    private String fileUrl;
}
