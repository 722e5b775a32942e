package cn.mirevo.teach.assistant.questions.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class QuestionNumReq {

    /**
     * 题目编号
     */
    private String num;

    /**
     * A whitespace-only num also fails, with IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null or empty");
    }
}
