/*
 * Request for recording an operation log entry. validate() checks the fields in order and throws
 * IllegalArgumentException on the first one that fails.
 */
package cn.mirevo.teach.assistant.system.req;

import cn.mirevo.teach.assistant.enums.OpType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OpLogReq {
    private Long bizId;
    private Long operatorId;
    private OpType opType;
    private String json;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId),"bizId is null");
        Preconditions.checkArgument(Objects.nonNull(operatorId),"operatorId is null");
        Preconditions.checkArgument(Objects.nonNull(opType),"opType is null");
        // Only null is rejected for the other fields, but json also fails when it is empty or
        // whitespace.
        Preconditions.checkArgument(StringUtils.isNotBlank(json), "json is null or empty");
    }
}
