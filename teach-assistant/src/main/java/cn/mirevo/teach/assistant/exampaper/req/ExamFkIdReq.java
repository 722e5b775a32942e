/*
 * Pairs a numeric bizId with a string fkId; validate() rejects a null bizId first, then a blank
 * fkId, via IllegalArgumentException.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ExamFkIdReq {

    private Long bizId;
    private String fkId;

    public void validate() {
        Preconditions.checkArgument(null != bizId, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(fkId), "fkId不能为空");
    }
}
