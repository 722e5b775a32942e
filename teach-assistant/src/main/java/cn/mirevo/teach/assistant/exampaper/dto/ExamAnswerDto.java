/*
 * Serializable record of one answer to a question, with its score; Lombok @Data generates
 * accessors, equals and toString.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class ExamAnswerDto implements Serializable {
    private Long questionId;
    private String questionNum;
    private Integer seq;
    private String answer;
    private BigDecimal score;
    private String acknowledgeIds;
}
