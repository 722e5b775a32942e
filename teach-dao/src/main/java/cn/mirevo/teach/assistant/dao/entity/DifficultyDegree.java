/*
 * Maps one row of ta_difficulty_degree, the per-enterprise difficulty configuration, to a Lombok
 * data object with generated getters, setters, equals, hashCode and toString. The id stays null
 * until insert because IdType.AUTO leaves it to the database's auto-increment. Both rate bounds
 * are whole-number Integers, so 45 means 45 percent.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 难度系数配置, 每个企业一条
 */
@Data
@TableName("ta_difficulty_degree")
public class DifficultyDegree implements Serializable {

    /**
     * Fixed so that adding fields does not change the stream identifier and break reading
     * instances serialized earlier.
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
     * 按正确率计算难度的最少作答次数
     */
    private Integer leastAnswerCount;

    /**
     * 正确率下限(百分比), 低于为难
     */
    private Integer minRightCount;

    /**
     * 正确率上限(百分比), 高于为易
     */
    private Integer maxRightCount;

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
