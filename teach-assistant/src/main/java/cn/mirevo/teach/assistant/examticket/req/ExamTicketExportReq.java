/*
 * Carries the mock exam number for a ticket export; validateParams rejects a blank number with an
 * IllegalArgumentException through Guava Preconditions.
 */
package cn.mirevo.teach.assistant.examticket.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ExamTicketExportReq {

    /**
     * 模考编号
     */
    private String classExamNum;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(classExamNum), "请求参数不能为空");
    }

}
