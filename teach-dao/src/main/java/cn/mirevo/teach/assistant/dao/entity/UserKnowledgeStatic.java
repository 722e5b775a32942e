/*
 * Maps one ta_user_knowledge_static row, a student's answer counts for one knowledge point within
 * a class and class exam, as a Lombok bean. It follows KnowledgeStatic but is identified by userId
 * and classId instead of questionId, and it has no isDeleted flag. With finishCount 20 and
 * wrongCount 5, the correct rate is 15/20, which is 75 percent.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 学员知识点作答统计
 */
@Data
@TableName("ta_user_knowledge_static")
public class UserKnowledgeStatic implements Serializable {

    /**
     * Constant so serialized statistics survive added fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 学员id
     */
    private Long userId;

    /**
     * 班级id
     */
    private Long classId;

    /**
     * 班级考试id
     */
    private Long classExamId;

    /**
     * 知识点id
     */
    private Long knowledgeId;

    /**
     * 答错次数
     */
    private Integer wrongCount;

    /**
     * 作答次数
     */
    private Integer finishCount;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private Date updateTime;
}
