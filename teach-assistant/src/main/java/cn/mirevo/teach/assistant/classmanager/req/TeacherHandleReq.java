package cn.mirevo.teach.assistant.classmanager.req;

import lombok.Data;

/**
 * 老师对考试结果的评价和点赞，也作为查询结果返回
 */
@Data
public class TeacherHandleReq {

    /**
     * 考试结果编号
     */
    private String num;

    /**
     * 老师评价
     */
    private String remark;

    /**
     * 老师点赞
     */
    private Integer star;
}
