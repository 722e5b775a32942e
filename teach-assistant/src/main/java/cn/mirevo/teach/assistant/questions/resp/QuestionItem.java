/*
 * Lombok data holder for one question's content, answer, explanation and related knowledge
 * entries.
 */
package cn.mirevo.teach.assistant.questions.resp;

import java.util.List;

import lombok.Data;

@Data
public class QuestionItem {
    private String num;
    private String description;
    private String descriptionJsonStr;
    private String options;
    private String optionsJsonStr;
    private String materialJsonStr;
    private Integer type;
    private String answer;
    private String explanationVideoUrl;
    private String explanation;
    private String explanationJsonStr;
    /**
     * Two parallel string lists; nothing in this class checks that their lengths or order match.
     */
    private List<String> acknowledges;
    private List<String> acknowledgeNums;
    private String difficultyText;
    private Integer difficultyType;
}
