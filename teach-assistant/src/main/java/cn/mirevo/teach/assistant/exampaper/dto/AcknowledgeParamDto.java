/*
 * Holds the question-selection request for one knowledge point and checks it before use. validate
 * requires non-blank knowledge point and source exam numbers and at least one of the two choice
 * parameters, then normalises each choice that is present.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 指定知识点下的选题参数
 */
@Data
public class AcknowledgeParamDto {
    /**
     * 知识点编号
     */
    private String acknowledgeNum;

    private String sourceExamNum;

    /**
     * 需要排除的考试num
     */
    private List<String> excludeExamNums;

    private ChooseParamDto singleChoose;

    private ChooseParamDto materialChoose;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(acknowledgeNum), "acknowledgeNum is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(sourceExamNum), "sourceExamNum is null or empty");
        // Either choice may be absent, but not both; only the present ones are validated below.
        Preconditions.checkArgument(Objects.nonNull(singleChoose) ||
                Objects.nonNull(materialChoose), "singleChoose materialChoose can not be null at same time");
        if (Objects.nonNull(singleChoose)) {
            singleChoose.validate();
        }
        if (Objects.nonNull(materialChoose)) {
            materialChoose.validate();
        }
    }
}
