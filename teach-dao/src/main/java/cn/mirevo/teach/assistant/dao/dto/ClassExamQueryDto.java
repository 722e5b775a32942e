/*
 * Mutable row holder for exam results; Lombok @Data generates its accessors, equals, hashCode and
 * toString.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

@Data
public class ClassExamQueryDto {

    private String num;

    private String examNum;

    private Long examId;

    private Long classExamId;

    private String name;

    /**
     * Held as a String rather than a number, as are num and usageNum.
     */
    private String answerCount;

    private String usageNum;

    private String usageName;

    private Integer type;

    /**
     * 公开讲解状态
     */
    private Integer publicExplanationStatus;
}
