/*
 * Per-question statistics for a class, holding the question text and part, its knowledge points,
 * the right answer, answer and error counts and the correct rate. Options appear twice, as a
 * single string and as a list of ExamOptionDto, and parentQuestionNum can tie a question to a
 * parent question.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import cn.mirevo.teach.assistant.classmanager.dto.ExamOptionDto;
import cn.mirevo.teach.assistant.enums.NumAndNameDto;

import java.util.List;

import lombok.Data;

/**
 * Unlike ClassQuestionExportResp, keeps the knowledge points as a list and adds identifiers,
 * options, validAnswerCount and correctCount, none of which the export row has.
 */
@Data
public class ClassQuestionResp {

    /**
     * 试题标识
     */
    private String questionNum;

    /**
     * 父试题标识
     */
    private String parentQuestionNum;

    /**
     * 序号
     */
    private Integer seq;

    /**
     * 题干
     */
    private String description;

    /**
     * 选项
     */
    private String options;

    /**
     * 部分编号
     */
    private String partNum;

    /**
     * 部分名称
     */
    private String partName;

    /**
     * 知识点列表
     */
    private List<NumAndNameDto> knowledgeList;

    /**
     * 正确答案
     */
    private String rightAnswer;

    /**
     * 答题人数
     */
    private Integer answerCount;

    /**
     * 答错人数
     */
    private Integer wrongCount;

    /**
     * 拥有有效答案的人数
     */
    private Integer validAnswerCount;

    /**
     * 正确率
     */
    private String rightRate;

    /**
     * 答对人数
     */
    private Integer correctCount;

    /**
     * 选项列表
     */
    private List<ExamOptionDto> optionDtoList;

}
