/*
 * Maps one ta_exam_ticket row, an admission ticket issued to a student for one class exam, as a
 * Lombok bean. The student is referenced as studentId, not userId as in the other student-linked
 * entities here. ticketNum is a String kept apart from the row's own num.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 准考证
 */
@Data
@TableName("ta_exam_ticket")
public class ExamTicket implements Serializable {

    /**
     * Constant stream identifier so serialization survives field changes.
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
     * 班级考试id
     */
    private Long classExamId;

    /**
     * 学员id
     */
    private Long studentId;

    /**
     * 准考证号
     */
    private String ticketNum;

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
