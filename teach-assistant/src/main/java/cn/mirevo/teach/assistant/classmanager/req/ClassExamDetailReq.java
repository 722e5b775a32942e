package cn.mirevo.teach.assistant.classmanager.req;

import lombok.Data;

/**
 * 班级考试学员详情
 */
@Data
public class ClassExamDetailReq {

    /**
     * 考试结果编号
     */
    private String num;
}
