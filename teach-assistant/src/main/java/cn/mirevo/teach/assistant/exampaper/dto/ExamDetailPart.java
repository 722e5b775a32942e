/*
 * One exam part for display: its name, number, sequence and list of sections.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import java.util.List;

import lombok.Data;

@Data
public class ExamDetailPart {
    private String partName;
    private String partNum;
    private Integer partSeq;

    private List<ExamDetailSection> sections;
}
