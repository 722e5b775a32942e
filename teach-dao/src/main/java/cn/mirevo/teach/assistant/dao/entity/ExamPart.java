/*
 * Maps one ta_exam_part row, a section of an exam, as a Lombok bean. A section can nest under
 * another through parentId, with its depth held in level. Sections belong to an exam by examId and
 * are ordered among siblings by seq. ExamQuestionsRel rows point at a section through partId.
 */
package cn.mirevo.teach.assistant.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 试卷大题/小节
 */
@Data
@TableName("ta_exam_part")
public class ExamPart implements Serializable {

    /**
     * Kept constant so serialized instances survive added fields.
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
     * 试卷id
     */
    private Long examId;

    /**
     * 上级id
     */
    private Long parentId;

    /**
     * 层级
     */
    private Integer level;

    /**
     * 名称
     */
    private String levelName;

    /**
     * 排序
     */
    private Integer seq;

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
