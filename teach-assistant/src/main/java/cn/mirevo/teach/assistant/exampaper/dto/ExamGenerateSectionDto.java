/*
 * Input for one section of a generated exam, holding its AcknowledgeParamDto entries. validate
 * rejects a null, empty or whitespace-only name, a null sequence or an empty list before it
 * delegates to each entry.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ExamGenerateSectionDto {
    private String sectionName;
    private Integer sectionSeq;

    private List<AcknowledgeParamDto> acknowledgeParamList;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(sectionName), "sectionName is null or empty");
        Preconditions.checkArgument(Objects.nonNull(sectionSeq), "sectionSeq is null or empty");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(acknowledgeParamList), "acknowledgeParamList is null or empty");
        // Each entry validates itself, and the first failing entry stops the loop with its
        // exception.
        for (AcknowledgeParamDto acknowledgeParamDto : acknowledgeParamList) {
            acknowledgeParamDto.validate();
        }
    }
}
