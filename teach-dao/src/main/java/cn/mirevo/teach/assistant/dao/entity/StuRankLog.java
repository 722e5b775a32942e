/*
 * Maps one ta_stu_rank_log row, a snapshot of a student's rank at rankTime, as a Lombok bean.
 * userRank and finishCount are stored with each snapshot, and rankStatus is an Integer code for
 * how the rank moved. fkId is a String, unlike the Long ids elsewhere. StuTotalRank holds the same
 * pair without a time.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 学员排名记录
 */
@Data
@TableName("ta_stu_rank_log")
public class StuRankLog implements Serializable {

    /**
     * Fixed so serialized log entries stay compatible.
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
     * 排名时间
     */
    private Date rankTime;

    /**
     * 排名
     */
    private Integer userRank;

    /**
     * 完成题数
     */
    private Integer finishCount;

    /**
     * 排名变化状态
     */
    private Integer rankStatus;

    /**
     * 关联id
     */
    private String fkId;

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
