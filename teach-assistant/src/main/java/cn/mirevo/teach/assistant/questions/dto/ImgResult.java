package cn.mirevo.teach.assistant.questions.dto;

import lombok.Data;

/**
 * Material sub-questions carry a "parent-index" questionNum, with parentQuestionNum holding the
 * parent part.
 */
@Data
public class ImgResult {
    /**
     * 题目Id eg: 13631
     */
    private Long bizId;
    /**
     * 基础题 eg: 10012000000170191
     * 材料题 eg: 111-1
     */
    private String questionNum;

    /**
     * 父题编码 eg: 111
     */
    private String parentQuestionNum;
    /**
     * 匹配到的题目图片信息
     */
    private String imgUrl;

    /**
     * 得分 eg: 1.456
     */
    private Float score;
}
