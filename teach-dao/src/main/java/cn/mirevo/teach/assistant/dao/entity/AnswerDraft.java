/*
 * MyBatis-Plus entity for ta_answer_draft, linking a draft to its business and exam; fields map to
 * columns by name.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;

/**
 * 作答草稿
 */
@Data
@TableName("ta_answer_draft")
public class AnswerDraft implements Serializable {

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
     * 试卷id
     */
    private Long examId;
}
