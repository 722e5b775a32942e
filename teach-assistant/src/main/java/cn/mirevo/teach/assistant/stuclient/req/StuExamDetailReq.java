/*
 * Request body that names one exam result by its number; validate rejects a missing value.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class StuExamDetailReq {

    /**
     * 成绩编号
     */
    private String examResultNum;

    /**
     * Throws IllegalArgumentException when examResultNum is null or empty; StringUtils.isNotEmpty
     * still accepts whitespace-only text such as a single space.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotEmpty(examResultNum), "num不能为空");
    }
}
