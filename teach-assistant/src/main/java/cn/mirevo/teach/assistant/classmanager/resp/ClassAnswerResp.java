/*
 * Class-wide answer summary: the head count is an Integer, while score extremes, the average, the
 * right rate and the right-answer counts are held as preformatted strings.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import lombok.Data;

@Data
public class ClassAnswerResp {

    /**
     * 总人数
     */
    private Integer totalCount;

    private String maxScore;
    private String minScore;
    private String averageScore;

    private String rightRate;

    private String maxAnswerRightCount;
    private String minAnswerRightCount;
    private String averageAnswerRightCount;
    
}
