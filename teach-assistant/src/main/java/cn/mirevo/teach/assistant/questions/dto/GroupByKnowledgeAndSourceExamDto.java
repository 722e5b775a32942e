/*
 * Carries the question total for one knowledge point and source exam pair, plus per-difficulty
 * count lists for single-choice and material-choice questions.
 */
package cn.mirevo.teach.assistant.questions.dto;

import cn.mirevo.teach.assistant.knowledge.dto.DifficultyQuestionCount;

import java.util.List;

import lombok.Data;

/**
 * 知识点+来源考试分组题目数dto
 *
 */
@Data
public class GroupByKnowledgeAndSourceExamDto {

    private Long knowledgeId;

    private Long sourceExamId;

    private Long questionCount;
    /**
     * 单选-难度Dto
     */
    private List<DifficultyQuestionCount> singleChooseCount;

    /**
     * 材料选择-难度Dto
     */
    private List<DifficultyQuestionCount> materialChooseCount;

}
