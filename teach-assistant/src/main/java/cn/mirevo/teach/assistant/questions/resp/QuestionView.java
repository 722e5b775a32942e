/*
 * Plain data holder whose Lombok-generated getters, setters, equals, hashCode and toString carry a
 * question's source, difficulty, material, nested items, usage counts and tags.
 */
package cn.mirevo.teach.assistant.questions.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class QuestionView {

    private String num;

    private Integer sourceType;

    private String sourceTypeDesc;

    private String sourceExamNum;

    private String sourceExamName;

    private Integer type;

    private String difficultyText;

    private Integer difficultyType;

    private String material;

    private String materialJsonStr;

    private List<QuestionItem> questions;

    private Integer inExamTimes;

    private Integer answerTimes;

    private String accuracy;

    private String creatorName;

    private Date updateTime;

    /**
     * Kept as two separate string lists; nothing here ties their lengths or order together.
     */
    private List<String> acknowledges;

    private List<String> acknowledgeNums;
}
