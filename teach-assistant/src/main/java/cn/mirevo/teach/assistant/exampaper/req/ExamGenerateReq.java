/*
 * Request body listing the exam parts to generate.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import cn.mirevo.teach.assistant.exampaper.dto.ExamGeneratePartDto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 智能组卷请求
 */
@Data
public class ExamGenerateReq {
    private List<ExamGeneratePartDto> content;

    /**
     * Rejects an empty content, then validates every part in order.
     */
    public void validate() {
        // A null or empty list throws IllegalArgumentException; after that the first invalid part
        // stops the loop with its own exception.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(content), "content is null or empty");
        for (ExamGeneratePartDto part : content) {
            part.validate();
        }
    }
}
