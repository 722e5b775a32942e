package cn.mirevo.teach.assistant.questions.req;

import cn.mirevo.teach.assistant.dao.entity.ImportQuestionTaskDetail;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A new import task of one business with its detail rows; task id, num and bizId of each detail
 * are filled when the task is saved.
 */
@Data
public class ImportQuestionTaskAddReq {

    private Long bizId;
    private Long operatorId;
    private List<ImportQuestionTaskDetail> details;

    /**
     * Only presence is checked. Detail rows may still be incomplete, and bizId and operatorId can
     * hold any value.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        Preconditions.checkArgument(Objects.nonNull(operatorId), "operatorId is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(details), "details is null or empty");
    }
}
