/*
 * Maps one ta_knowledge_static row, the answer counts for one question under one knowledge point,
 * as a Lombok bean. The rate itself is derived, not stored. With wrongCount 3 and finishCount 12
 * the error rate is 3/12, which is 25 percent. A finishCount of 0 leaves the rate undefined.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 知识点题目作答统计
 */
@Data
@TableName("ta_knowledge_static")
public class KnowledgeStatic implements Serializable {

    /**
     * Pinned stream identifier so serialized counters stay compatible.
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
     * 知识点id
     */
    private Long knowledgeId;

    /**
     * 题目id
     */
    private Long questionId;

    /**
     * 班级考试id, 不属于考试时为0
     */
    private Long classExamId;

    /**
     * 答错次数
     */
    private Integer wrongCount;

    /**
     * 作答次数
     */
    private Integer finishCount;

    /**
     * 是否删除
     */
    private Integer isDeleted;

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
