/*
 * Maps one ta_stu_class_exam_rank row, a student's rank in one class exam, as a Lombok bean with
 * java.util.Date timestamps. The rank field is named rank here, whereas StuRankLog and
 * StuTotalRank call theirs userRank.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 学员班级考试排名
 */
@Data
@TableName("ta_stu_class_exam_rank")
public class StuClassExamRank implements Serializable {

    /**
     * Fixed so serialized ranks remain readable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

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
    private Long userId;

    /**
     * 排名
     */
    private Integer rank;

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
