/*
 * Maps one ta_question_knowledge_rel row, a link between a question and a knowledge point, as a
 * Lombok bean. The knowledge point id field is named acknowledgeId. enabled is an Integer flag, so
 * a link can be switched off while the row remains. Questions separately stores knowledge point
 * ids as a comma-separated string in acknowledgeIds.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 题目与知识点关联
 */
@Data
@TableName("ta_question_knowledge_rel")
public class QuestionKnowledgeRel implements Serializable {

    /**
     * Constant stream identifier for serialization.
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
     * 题目id
     */
    private Long questionId;

    /**
     * 知识点id
     */
    private Long acknowledgeId;

    /**
     * 是否有效
     */
    private Integer enabled;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 修改人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;
}
