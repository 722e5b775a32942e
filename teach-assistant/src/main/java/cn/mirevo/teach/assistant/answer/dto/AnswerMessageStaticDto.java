/*
 * Serializable bean grouping a user's AnswerEsModel answers and a list of ErrorBook entities under
 * bizId, class, class-exam and exam ids.
 */
package cn.mirevo.teach.assistant.answer.dto;

import cn.mirevo.teach.assistant.dao.entity.ErrorBook;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Setter
@Getter
public class AnswerMessageStaticDto implements Serializable {
    /**
     * Fixed at 1 so serialized forms stay readable across compatible class changes; elements of
     * both lists must be serializable as well.
     */
    private static final long serialVersionUID = 1L;

    private Long bizId;
    private Long classId;
    private Long classExamId;
    private Long userId;
    private List<AnswerEsModel> answerList;
    private Long examId;
    private List<ErrorBook> errorBookList;
}
