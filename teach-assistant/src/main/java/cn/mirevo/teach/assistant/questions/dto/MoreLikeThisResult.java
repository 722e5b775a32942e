package cn.mirevo.teach.assistant.questions.dto;

import lombok.Data;

/**
 * One hit of a similarity query: the question document id and its score.
 */
@Data
public class MoreLikeThisResult {

    /**
     * 题目文档id（题目id的字符串）
     */
    private String id;

    /**
     * 相似度得分
     */
    private Float similarity;
}
