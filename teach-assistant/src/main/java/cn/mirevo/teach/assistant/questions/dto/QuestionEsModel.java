package cn.mirevo.teach.assistant.questions.dto;

import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.common.utils.LocalDateTimeUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Question document of the search index (one index per business, document id = question id).
 * Field names are the ones the index queries, sorts, aggregations and scripts use.
 */
@Data
public class QuestionEsModel {

    /**
     * 题目id
     */
    private Long id;

    private Long bizId;

    /**
     * 题目编号
     */
    private String num;

    /**
     * 父题id，单选题和材料题为自身id，材料小题为材料题id
     */
    private Long parentId;

    /**
     * 材料小题序号
     */
    private Integer materialSeq;

    /**
     * 题目类型，见 QuestionType
     */
    private Integer type;

    /**
     * 去掉标签和空白的全文，用于相似度和模糊查询
     */
    private String fullText;

    /**
     * 题源id
     */
    private Long sourceExamId;

    /**
     * 关联的知识点id
     */
    private List<Long> acknowledgeIds;

    /**
     * 初始难度，见 DifficultyType
     */
    private Integer initDifficulty;

    private String answer;

    private String explanationVideo;

    private String htmlMaterial;

    private String htmlDescription;

    private String htmlOption;

    private String htmlExplanation;

    /**
     * 正确率 0-1
     */
    private BigDecimal difficulty;

    /**
     * 1 启用，0 删除
     */
    private Integer enabled;

    private Integer wrongCount;

    private Integer finishCount;

    private Long createBy;

    private Date updateTime;

    /**
     * Copies a question row into its document. Fields the row leaves null stay null, and
     * knowledgeIds may be null, so a partly filled row gives a partly filled document.
     */
    public static QuestionEsModel convertFromQuestions(Questions questions, List<Long> knowledgeIds) {
        QuestionEsModel model = new QuestionEsModel();
        // This id later becomes the document id, as its string, when the model is indexed, so it
        // must be set before the model is written.
        model.setId(questions.getId());
        model.setBizId(questions.getBizId());
        model.setNum(questions.getNum());
        model.setParentId(questions.getParentId());
        model.setMaterialSeq(questions.getMaterialSeq());
        model.setType(questions.getType());
        model.setFullText(questions.getFullText());
        model.setSourceExamId(questions.getSourceExamId());
        // The knowledge ids are stored as acknowledgeIds, the field that the list and statistics
        // queries filter on.
        model.setAcknowledgeIds(knowledgeIds);
        model.setInitDifficulty(questions.getInitDifficulty());
        model.setAnswer(questions.getAnswer());
        model.setExplanationVideo(questions.getExplanationVideo());
        model.setHtmlMaterial(questions.getHtmlMaterial());
        model.setHtmlDescription(questions.getHtmlDescription());
        // The entity field is htmlOptions but the document field is htmlOption, in the singular.
        model.setHtmlOption(questions.getHtmlOptions());
        model.setHtmlExplanation(questions.getHtmlExplanation());
        // difficulty holds a 0–1 correct rate. The answer-count scripts in the index later
        // overwrite it from finishCount and wrongCount.
        model.setDifficulty(questions.getDifficulty());
        model.setEnabled(questions.getEnabled());
        model.setWrongCount(questions.getWrongCount());
        model.setFinishCount(questions.getFinishCount());
        model.setCreateBy(questions.getCreateBy());
        // The entity's update time is converted to a Date here. List queries sort on this field
        // when sort is 0.
        model.setUpdateTime(LocalDateTimeUtils.convertDate(questions.getUpdateTime()));
        return model;
    }
}
