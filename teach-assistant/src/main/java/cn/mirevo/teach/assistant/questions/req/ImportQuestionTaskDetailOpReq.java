/*
 * Validates a request to apply operations to an import task's details. Validation passes if either
 * a task number with an op type or an explicit operation list is given, and an operator is always
 * required.
 */
package cn.mirevo.teach.assistant.questions.req;

import cn.mirevo.teach.assistant.questions.dto.ImportQuestionOpPair;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ImportQuestionTaskDetailOpReq {

    private Long bizId;
    private List<ImportQuestionOpPair> opList;
    private String taskNum;
    private Integer opType;
    private Long operatorId;

    public void validate() {
        // && binds tighter than ||, so this passes when taskNum is non-blank and opType is set, or
        // when opList is non-empty; for example, a blank taskNum with one pair still passes.
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum) && Objects.nonNull(opType) ||
                CollectionUtils.isNotEmpty(opList), "taskNum, opType, opList校验失败");
        Preconditions.checkArgument(Objects.nonNull(operatorId), "operatorId is null");
        // Each pair runs its own validate, and only when a list was supplied.
        if (CollectionUtils.isNotEmpty(opList)) {
            for (ImportQuestionOpPair importQuestionOpPair : opList) {
                importQuestionOpPair.validate();
            }
        }
    }

}
