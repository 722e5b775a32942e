/*
 * Maps one ta_stu_question_explain row, a student's own explanation of one question, as a Lombok
 * bean. It follows the shape of StuNote: text in explainStr, image addresses in a single urls
 * String and an Integer isDeleted flag. It is identified by userId and questionId instead of a
 * date, and it also carries a num.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 学员题目解析
 */
@Data
@TableName("ta_stu_question_explain")
public class StuQuestionExplain implements Serializable {

    /**
     * Constant stream identifier so serialized instances survive added fields.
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
     * 题目id
     */
    private Long questionId;

    /**
     * 解析内容
     */
    private String explainStr;

    /**
     * 图片地址
     */
    private String urls;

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
