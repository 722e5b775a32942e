package cn.mirevo.teach.assistant.questions.dto;

import cn.mirevo.teach.assistant.enums.ImportQuestionOpType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * One import task detail (by its num) and the operation to apply to it.
 */
@Data
public class ImportQuestionOpPair {

    /**
     * 导入明细编号
     */
    private String num;

    /**
     * 处理方式，见 ImportQuestionOpType
     */
    private Integer opType;

    /**
     * A whitespace-only num fails as well as an empty one. opType must resolve to an
     * ImportQuestionOpType, so an unknown value is rejected. Both checks throw
     * IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null or empty");
        Preconditions.checkArgument(Objects.nonNull(ImportQuestionOpType.getByType(opType)), "opType is not valid");
    }
}
