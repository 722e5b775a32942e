/*
 * Mutable bean holding one exam's answer-times and answer-users counts, with Lombok-generated
 * accessors and equality.
 */
package cn.mirevo.teach.assistant.answer.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Setter
@Getter
public class ExamStaticDto {
    private Long examId;
    private Integer answerTimes;
    private Integer answerUsers;
}
