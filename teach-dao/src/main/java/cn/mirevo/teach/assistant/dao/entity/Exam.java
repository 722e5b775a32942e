/*
 * Holds one row of the ta_exam table as a MyBatis-Plus entity, with Lombok's @Data generating the
 * accessors, equals, hashCode and toString. The id is left to the database's auto-increment and is
 * filled in on insert, so new objects carry a null id until saved. The other fields map to columns
 * by name under MyBatis-Plus's default camel-case to underscore rule, so renaming a field changes
 * the column it reads and writes.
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
* 作业试卷
*/
@Data
@TableName("ta_exam")
public class Exam implements Serializable {

    /**
     * Fixed so that serialized Exam objects still deserialize after compatible edits to the class;
     * changing this value makes older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 试卷编号
     */
    private String num;

    /**
     * 关联试卷id
     */
    private Long bizId;

    /**
     * 试卷名称
     */
    private String examName;

    /**
     * 试卷用途id
     */
    private Long usageId;

    /**
     * 生成来源
     */
    private Integer generateType;

    /**
     * 智能组卷配置
     */
    private String smartCfg;

    /**
     * 题目总数
     */
    private Integer questionsCount;

    /**
     * 试卷总分
     */
    private BigDecimal totalScore;

    /**
     * 试卷题目文件地址
     */
    private String examQuestionsUrl;

    /**
     * 试卷解析文件地址
     */
    private String examExplainationUrl;

    /**
     * 整卷文件地址
     */
    private String examFullUrl;

    /**
     * 是否已出解析
     */
    private Integer haveAnswer;

    /**
     * 学生版试卷题目数量
     */
    private Integer studentExamCount;

    /**
     * 总试卷题目数量
     */
    private Integer examCount;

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

    /**
     * 是否有效
     */
    private Integer enabled;

    /**
     * 关联id
     */
    private String fkId;

    /**
     * 上下架状态
     */
    private Integer shelfStatus;

    /**
     * 公开解析状态
     */
    private Integer publicExplanationStatus;

    /**
     * 是否为万题库试卷
     */
    private Boolean isWantiku;
}
