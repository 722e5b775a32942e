/*
 * Request holding one exam number; validate() throws IllegalArgumentException when it is null,
 * empty or whitespace-only.
 */
package cn.mirevo.teach.assistant.answer.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ExamNumReq {

    private String examNum;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examNum), "examNum is null or empty");
    }

}
