/*
 * Maps ta_exam_draft as a Lombok bean that carries only the database-generated id, which is null
 * until the row is inserted.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;

/**
 * 试卷草稿
 */
@Data
@TableName("ta_exam_draft")
public class ExamDraft implements Serializable {

    /**
     * Fixed stream identifier for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
}
