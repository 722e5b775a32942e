/*
 * Maps one ta_questions row as a Lombok bean that covers three shapes of question: a standalone
 * single-choice question, a material question and a sub-question under a material. Given the
 * parentId rule, a lookup by parentId equal to a material's id returns the material together with
 * its sub-questions, and materialSeq orders those sub-questions. Each text part (material, stem,
 * options, explanation) is held three times: plain, docx and html, with htmlOptions stored as
 * JSON. acknowledgeIds is a comma-separated string such as "3,7" for two knowledge points. With
 * finishCount 12 and wrongCount 3, the correct rate is 9/12, which is 75 percent.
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
 * 题目: 单选题、材料题及材料下的小题
 */
@Data
@TableName("ta_questions")
public class Questions implements Serializable {

    /**
     * Fixed so serialized questions stay compatible as columns are added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 题目编号
     */
    private String num;

    /**
     * 企业id
     */
    private Long bizId;

    /**
     * 父题目id, 单选题和材料题为自身id, 材料小题为材料题id
     */
    private Long parentId;

    /**
     * 材料小题序号
     */
    private Integer materialSeq;

    /**
     * 题目类型
     */
    private Integer type;

    /**
     * 全文检索文本
     */
    private String fullText;

    /**
     * 题源id
     */
    private Long sourceExamId;

    /**
     * 知识点id, 逗号分隔
     */
    private String acknowledgeIds;

    /**
     * 初始难度
     */
    private Integer initDifficulty;

    /**
     * 材料
     */
    private String material;

    /**
     * 题干
     */
    private String description;

    /**
     * 选项
     */
    private String options;

    /**
     * 解析
     */
    private String explanation;

    /**
     * 答案
     */
    private String answer;

    /**
     * 解析视频地址
     */
    private String explanationVideo;

    /**
     * docx材料
     */
    private String docxMaterial;

    /**
     * docx题干
     */
    private String docxDescription;

    /**
     * docx选项
     */
    private String docxOptions;

    /**
     * docx解析
     */
    private String docxExplanation;

    /**
     * html材料
     */
    private String htmlMaterial;

    /**
     * html题干
     */
    private String htmlDescription;

    /**
     * html选项(json)
     */
    private String htmlOptions;

    /**
     * html解析
     */
    private String htmlExplanation;

    /**
     * 正确率
     */
    private BigDecimal difficulty;

    /**
     * 是否有效
     */
    private Integer enabled;

    /**
     * 答错次数
     */
    private Integer wrongCount;

    /**
     * 作答次数
     */
    private Integer finishCount;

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
