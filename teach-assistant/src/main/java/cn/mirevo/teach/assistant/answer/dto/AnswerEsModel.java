package cn.mirevo.teach.assistant.answer.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * One answer to one question, stored as a document of the per-business answer index; the
 * document id is num. Field names are the names the index queries use.
 */
@Data
public class AnswerEsModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 答题记录编号，即文档id
     */
    private String num;
    /**
     * Renaming any field here also renames the document field it maps to, so index queries that
     * name the old field would stop matching.
     */
    private Long bizId;
    /**
     * 0 表示不在班级中作答
     */
    private Long classId;
    /**
     * 0 表示不属于班级考试
     */
    private Long classExamId;
    private Long examId;
    private Long questionId;
    /**
     * 题目在试卷中的序号
     */
    private Integer questionSeq;
    private Long userId;
    /**
     * 学员答案
     */
    private String answer;
    /**
     * 正确答案
     */
    private String rightAnswer;
    /**
     * 1 答对，0 答错
     */
    private Integer answerIsRight;
    /**
     * 得分
     */
    private BigDecimal score;
    /**
     * 题目关联的知识点id
     */
    private List<Long> acknowledgeIds;
    private Integer isDeleted;
    private Long createBy;
    private Long updateBy;
    private Date createTime;
    private Date updateTime;
}
