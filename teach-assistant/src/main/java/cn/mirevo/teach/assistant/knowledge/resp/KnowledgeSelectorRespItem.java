package cn.mirevo.teach.assistant.knowledge.resp;

import cn.mirevo.teach.assistant.knowledge.dto.DifficultyQuestionCount;

import java.util.List;

import lombok.Data;

/**
 * @desc KnowledgeSelectorRespItem
 */
@Data
public class KnowledgeSelectorRespItem {

    /** 知识点编号 **/
    private String knowledgeNum;
    /** 知识点名称 **/
    private String knowledgeName;
    /** 来源类型 **/
    private Integer sourceType;
    /** 来源类型描述 **/
    private String sourceTypeDesc;
    /** 来源考试编号 **/
    private String sourceExamNum;
    /** 来源试卷名称 **/
    private String sourceExamName;
    /** 对应试题数量 **/
    private Long questionCount;
    /** 单选明细 **/
    private List<DifficultyQuestionCount> singleChoose;
    /** 材料选择题明细 **/
    private List<DifficultyQuestionCount> materialChoose;

}
