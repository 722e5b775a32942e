/*
 * One exam part sent for modification. modValidate checks only that sections is non-empty and then
 * runs each section's modValidate.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

@Data
public class ExamPartDto {

    private String partNum;

    private String partName;

    private Integer partSeq;

    private List<ExamSection> sections;

    public void modValidate(){
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(sections), "sections不能为空");
        // The first failing section throws, so later sections are left unchecked.
        for (ExamSection section : sections) {
            section.modValidate();
        }
    }

}
