package cn.mirevo.teach.assistant.stuclient.rsp;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 学习笔记详情，不含评论
 */
@Data
public class StuNoteDetailRsp {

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
     * 更新时间
     */
    private LocalDateTime updateTime;
}
