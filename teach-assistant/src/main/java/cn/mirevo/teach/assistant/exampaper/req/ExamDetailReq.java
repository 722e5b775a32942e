/*
 * Request for an exam's detail or export, with two separate checks: validate() needs only a
 * non-blank examNum, while validateExport() checks the export fields and never looks at examNum.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ExamDetailReq {

    private String examNum;
    /**
     * 导出类型，取值范围为[1,3]
     */
    private Integer exportType;
    private String type;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examNum), "examNum is null or empty");
    }

    public void validateExport() {
        Preconditions.checkArgument(Objects.nonNull(exportType) && exportType >= 1 && exportType <= 3,
                "exportType 不能为空，且取值范围为[1,3]");
        // The comparison is case-sensitive, so "PDF" or "Word" is rejected.
        Preconditions.checkArgument(StringUtils.isNotBlank(type) && (StringUtils.equals(type, "word")
                || StringUtils.equals(type, "pdf")), "type取值为:word或pdf");
    }
}
