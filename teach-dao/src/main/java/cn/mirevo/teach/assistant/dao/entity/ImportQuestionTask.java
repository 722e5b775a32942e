/*
 * Maps one ta_import_question_task row as a Lombok bean that records only the enterprise, the
 * creator and the creation time of an import. The imported questions themselves are
 * ImportQuestionTaskDetail rows that reference this row by taskId.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 导入题目任务
 */
@Data
@TableName("ta_import_question_task")
public class ImportQuestionTask implements Serializable {

    /**
     * Fixed stream identifier for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 任务编号
     */
    private String num;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;
}
