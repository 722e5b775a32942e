/*
 * Request naming the exam to delete; validate() throws IllegalArgumentException when examNum is
 * null, empty or whitespace.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ExamDelReq {

    private String examNum;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examNum), "examNum is null or empty");
    }
}
