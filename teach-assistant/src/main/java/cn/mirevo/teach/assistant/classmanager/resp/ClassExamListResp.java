/*
 * Row for one exam in a class list, with counts, usage identifiers and a numeric type beside its
 * display text typeDesc; answerCount is a String, totalAnswerCount an Integer.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import lombok.Data;

@Data
public class ClassExamListResp {

    private String num;

    private String examNum;

    private String name;

    private String answerCount;

    /**
     * 总人数
     */
    private Integer totalAnswerCount;

    private String usageNum;

    private String usageName;

    private Integer type;

    private String typeDesc;

    /**
     * 讲评状态
     */
    private Integer publicExplanationStatus;


}
