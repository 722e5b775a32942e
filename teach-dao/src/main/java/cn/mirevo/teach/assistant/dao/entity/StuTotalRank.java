/*
 * Maps one ta_stu_total_rank row, a student's overall rank together with the number of finished
 * questions, as a Lombok bean. It has no time of its own beyond the java.util.Date audit
 * timestamps, while StuRankLog keeps timed snapshots of the same userRank and finishCount pair.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 学员总排名
 */
@Data
@TableName("ta_stu_total_rank")
public class StuTotalRank implements Serializable {

    /**
     * Explicit so serialization does not depend on the computed default.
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
     * 学员id
     */
    private Long userId;

    /**
     * 完成题数
     */
    private Integer finishCount;

    /**
     * 排名
     */
    private Integer userRank;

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
