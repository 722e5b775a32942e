package cn.mirevo.teach.assistant.classmanager.dto;

import lombok.Data;

/**
 * @className:TeacherRemarkDto
 */
@Data
public class TeacherRemarkDto {

    /**
     * 页面路径
     */
    private String pagePath;
    /**
     * 考试结果编号
     */
    private String examResultNum;
}
