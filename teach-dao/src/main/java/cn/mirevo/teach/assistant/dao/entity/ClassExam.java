/*
 * MyBatis-Plus entity for ta_class_exam, linking an exam paper to a class within a business, with
 * its type, deadline, explanation status and the result figures stored on the row.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 班级考试
 */
@Data
@TableName("ta_class_exam")
public class ClassExam implements Serializable {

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
     * 班级id
     */
    private Long classId;

    /**
     * 试卷id
     */
    private Long examId;

    /**
     * 考试类型
     */
    private Integer type;

    /**
     * 截止时间
     */
    private Date deadline;

    /**
     * 公开讲解状态
     */
    private Integer publicExplanationStatus;

    /**
     * 评测人数
     */
    private Integer examCount;

    /**
     * 最高分
     */
    private BigDecimal maxScore;

    /**
     * 最低分
     */
    private BigDecimal minScore;

    /**
     * 平均分
     */
    private BigDecimal averageScore;

    /**
     * 正确率
     */
    private BigDecimal rightRate;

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
