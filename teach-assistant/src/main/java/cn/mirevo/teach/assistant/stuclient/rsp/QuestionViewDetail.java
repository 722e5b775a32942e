/*
 * Plain data holder describing one question as viewed: its source exam, type, difficulty, linked
 * knowledge points, usage statistics, content, answer and explanation. Knowledge points arrive as
 * two separate lists, names in acknowledges and numbers in acknowledgeNums, with no logic here
 * relating them.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class QuestionViewDetail {

    /**
     * 编号
     */
    private String num;
    /**
     * 来源类型
     */
    private Integer sourceType;

    /**
     * 来源考试编号
     */
    private String sourceExamNum;

    /**
     * 来源考试名称
     */
    private String sourceExamName;

    /**
     * 题型
     */
    private Integer type;

    /**
     * 难度描述
     */
    private String difficultyText;

    /**
     * 难度
     */
    private Integer difficultyType;

    /**
     * 知识点
     */
    private List<String> acknowledges;

    /**
     * 知识点编号
     */
    private List<String> acknowledgeNums;

    /**
     * 材料
     */
    private String material;

    /**
     * 考试次数
     */
    private Integer inExamTimes;

    /**
     * 作答次数
     */
    private Integer answerTimes;

    /**
     * 正确率
     */
    private String accuracy;
    /**
     * 创建人
     */
    private String createName;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 问题描述
     */
    private String description;

    /**
     * 选项
     */
    private String options;

    /**
     * 答案
     */
    private String answer;

    /**
     * 视频解析url
     */
    private String explanationVideoUrl;

    /**
     * 解析
     */
    private String explanation;
}
