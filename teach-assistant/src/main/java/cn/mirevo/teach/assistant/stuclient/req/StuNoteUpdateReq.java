package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

/**
 * 新增或更新学习笔记；id 为空或不存在时新增
 */
@Data
public class StuNoteUpdateReq {

    /**
     * 笔记id
     */
    private Long id;

    /**
     * 笔记内容
     */
    private String noteStr;

    /**
     * 图片地址
     */
    private String urls;

    /**
     * 笔记日期，格式 yyyy-MM-dd
     */
    private String noteDate;
}
