package cn.mirevo.teach.assistant.answer.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * One answered question of an exam submission; num is the question number.
 */
@Data
public class AnswerItemDto implements Serializable {

    /**
     * 试题编号
     */
    private String num;

    /**
     * 题目序号
     */
    private Integer seq;

    /**
     * 学员答案
     */
    private String answer;

    /**
     * Throws IllegalArgumentException when the question number is blank; an empty answer is allowed.
     */
    public void validate() {
        // Only num is checked here; seq and answer may still be null, and a num made only of
        // spaces fails the same way as a null one.
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null or empty");
    }
}
