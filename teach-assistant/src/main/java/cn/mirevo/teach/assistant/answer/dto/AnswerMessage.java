/*
 * Serializable bean bundling an AnswerReq with a user id, bizId, exam score, commit date and
 * result number, with Lombok-generated accessors, equals, hashCode and toString.
 */
package cn.mirevo.teach.assistant.answer.dto;

import cn.mirevo.teach.assistant.answer.req.AnswerReq;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Setter
@Getter
public class AnswerMessage implements Serializable {
    private Long bizId;
    private Long userId;
    private BigDecimal examScore;
    /**
     * Java serialization of this object also needs the held AnswerReq to be serializable.
     */
    private AnswerReq req;
    private Date commitDate;
    private String examResultNum;
}
