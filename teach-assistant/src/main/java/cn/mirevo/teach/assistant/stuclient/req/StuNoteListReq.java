package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

/**
 * 学习笔记按日期区间查询，日期格式 yyyy-MM-dd
 */
@Data
public class StuNoteListReq {

    /**
     * 开始日期
     */
    private String startDate;

    /**
     * 结束日期
     */
    private String endDate;
}
