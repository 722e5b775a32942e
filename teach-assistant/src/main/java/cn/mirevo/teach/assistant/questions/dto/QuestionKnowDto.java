/*
 * Holds answer statistics for a set of knowledge points: total questions, finished, wrong, and the
 * knowledge ids counted.
 */
package cn.mirevo.teach.assistant.questions.dto;

import lombok.Data;

@Data
public class QuestionKnowDto {

    /**
     * 答题总数
     */
    private Integer questionCount;
    /**
     * 已完成数
     */
    private Integer finishCount;
    /**
     * 错题数
     */
    private Integer wrongCount;
    /**
     * 统计的知识点id
     */
    private String knowledgeIds;

}
