package cn.mirevo.teach.assistant.classmanager.req;

import lombok.Data;

/**
 * 更新班级考试公开讲解状态
 */
@Data
public class ClassExamUpdatePublicExplanationStatusReq {

    /**
     * 班级考试编号
     */
    private String num;

    /**
     * 公开讲解状态
     */
    private Integer status;
}
