package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * A student's note of one day. Rows built for students without a note carry only the student.
 */
@Data
public class StuNoteDetailDto {

    /** 笔记id */
    private Long id;

    /** 学员id */
    private Long userId;

    /** 学员姓名 */
    private String userName;

    /** 笔记日期 */
    private LocalDate noteDate;

    /** 笔记内容 */
    private String noteStr;

    /** 图片地址 */
    private String urls;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 是否有笔记：1有，0无 */
    private Long status;
}
