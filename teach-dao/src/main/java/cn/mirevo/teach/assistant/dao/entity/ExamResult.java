/*
 * Maps one ta_exam_result row, one student's outcome for an exam taken in a class, as a Lombok
 * bean identified by classId, examId, classExamId and userId. The score and the score rate are
 * BigDecimal for exact decimals. examStatus, isStar and isDeleted are Integer codes. The row holds
 * both a teacher's remark and the student's own remark, and every time field, examCommitTime
 * included, is a java.util.Date.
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
 * 考试结果
 */
@Data
@TableName("ta_exam_result")
public class ExamResult implements Serializable {

    /**
     * Fixed so adding fields keeps old serialized results readable.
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
     * 班级id
     */
    private Long classId;

    /**
     * 试卷id
     */
    private Long examId;

    /**
     * 班级考试id
     */
    private Long classExamId;

    /**
     * 学员id
     */
    private Long userId;

    /**
     * 考试状态
     */
    private Integer examStatus;

    /**
     * 考试分数
     */
    private BigDecimal examScore;

    /**
     * 得分率
     */
    private BigDecimal examRightRate;

    /**
     * 提交时间
     */
    private Date examCommitTime;

    /**
     * 老师评语
     */
    private String teacherRemark;

    /**
     * 是否标星
     */
    private Integer isStar;

    /**
     * 学员备注
     */
    private String studentRemark;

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
