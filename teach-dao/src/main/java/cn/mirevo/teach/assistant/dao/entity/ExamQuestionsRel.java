/*
 * Maps one ta_exam_questions_rel row as a Lombok bean. The row places a question into an exam and,
 * through partId, into one ExamPart section, with its own score and position. Because score is
 * held on this relation row, the same question can carry different points in different exams.
 * BigDecimal keeps values such as 2.5 exact.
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
 * 试卷题目关联
 */
@Data
@TableName("ta_exam_questions_rel")
public class ExamQuestionsRel implements Serializable {

    /**
     * Explicit so the serialized form does not depend on the compiler default.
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
     * 试卷id
     */
    private Long examId;

    /**
     * 所属大题/小节id
     */
    private Long partId;

    /**
     * 题目id
     */
    private Long questionId;

    /**
     * 分值
     */
    private BigDecimal score;

    /**
     * 题号
     */
    private Integer seq;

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
