/*
 * Maps one ta_import_question_task_detail row, one question within an import task, as a Lombok
 * bean. The incoming question is kept as JSON text in questionJson, beside the number of the
 * closest existing question and a BigDecimal similarity. finalQuestionNum, haveDeal and opType
 * record how the item was resolved, and seq orders the rows of one task.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 导入题目任务明细
 */
@Data
@TableName("ta_import_question_task_detail")
public class ImportQuestionTaskDetail implements Serializable {

    /**
     * Constant so serialized details remain readable after fields are added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 明细编号
     */
    private String num;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 任务id
     */
    private Long taskId;

    /**
     * 序号
     */
    private Integer seq;

    /**
     * 导入的题目(json)
     */
    private String questionJson;

    /**
     * 最相似的已有题目编号
     */
    private String similarityQuestionNum;

    /**
     * 相似度
     */
    private BigDecimal similarity;

    /**
     * 处理后的题目编号
     */
    private String finalQuestionNum;

    /**
     * 是否已处理
     */
    private Integer haveDeal;

    /**
     * 处理方式
     */
    private Integer opType;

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
