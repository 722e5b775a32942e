package cn.mirevo.teach.assistant.questions.dto;

import java.util.Date;

import lombok.Data;

/**
 * Knowledge point to question document of the search index (one index per business). The
 * document id is num, "knowledgeId$$sourceExamId$$questionId".
 */
@Data
public class KnowledgeQuestionEsModel {

    /**
     * 文档编号，知识点id$$题源id$$题目id
     */
    private String num;

    /**
     * There is one document per knowledge point, source exam and question triple. Knowledge 3,
     * source exam 5 and question 9 give num "3$$5$$9".
     */
    private Long bizId;

    private Long knowledgeId;

    /**
     * 题源id
     */
    private Long sourceExamId;

    private Long questionId;

    /**
     * 题目类型，见 QuestionType
     */
    private Integer questionType;

    /**
     * 题目的父题id
     */
    private Long parentId;

    /**
     * 1 启用，0 删除
     */
    private Integer enabled;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
