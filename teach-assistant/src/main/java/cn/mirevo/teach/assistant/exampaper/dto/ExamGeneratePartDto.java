/*
 * Input for one part of an exam to be generated. validate checks the part's own fields first and
 * then passes down to every section, stopping at the first failure with an
 * IllegalArgumentException from Guava Preconditions.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ExamGeneratePartDto {
    private String partName;
    private Integer partSeq;

    private List<ExamGenerateSectionDto> sections;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(partName), "partName is null or empty");
        Preconditions.checkArgument(Objects.nonNull(partSeq), "partSeq is null");
        // An empty list fails here as well, so the loop below never runs on null or empty input.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(sections), "sections is null");
        for (ExamGenerateSectionDto section : sections) {
            section.validate();
        }
    }

}
