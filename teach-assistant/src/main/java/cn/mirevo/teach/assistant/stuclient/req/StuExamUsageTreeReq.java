package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

/**
 * 学生考试的试卷用途树查询
 */
@Data
public class StuExamUsageTreeReq {

    /**
     * 考试类型
     */
    private Integer type;

    /**
     * 考试状态
     */
    private Integer status;
}
