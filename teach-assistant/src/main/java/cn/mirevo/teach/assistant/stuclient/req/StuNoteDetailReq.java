package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

/**
 * 学习笔记详情
 */
@Data
public class StuNoteDetailReq {

    /**
     * 笔记id
     */
    private Long id;
}
