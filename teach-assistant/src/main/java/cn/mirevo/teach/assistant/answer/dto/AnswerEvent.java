/*
 * Mutable bean pairing a user's exam score with a list of AnswerEsModel answers under bizId, exam,
 * class and class-exam ids; Lombok generates accessors and equality.
 */
package cn.mirevo.teach.assistant.answer.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Setter
@Getter
public class AnswerEvent {
    private Long bizId;
    private Long examId;
    private BigDecimal examScore;
    private Long classId;
    private Long classExamId;
    private Long userId;
    private List<AnswerEsModel> answerList;

}
