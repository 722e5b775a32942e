/*
 * Maps one ta_error_book_answer_record row, a single answer a student gave to a question, as a
 * Lombok bean. batchNum groups answers from the same sitting. The student's answer and the correct
 * answer are both stored as text beside the Integer answerIsRight flag, so a row can be read on
 * its own without the question.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 错题本作答记录
 */
@Data
@TableName("ta_error_book_answer_record")
public class ErrorBookAnswerRecord implements Serializable {

    /**
     * Pinned so the serialized form stays readable across recompiles.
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
     * 作答批次编号
     */
    private String batchNum;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 学员id
     */
    private Long userId;

    /**
     * 题目id
     */
    private Long questionId;

    /**
     * 学员答案
     */
    private String answer;

    /**
     * 正确答案
     */
    private String rightAnswer;

    /**
     * 答案是否正确
     */
    private Integer answerIsRight;

    /**
     * 是否删除
     */
    private Integer isDeleted;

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
