/*
 * Carries one exam paper's number, name, usage, generation type and settings, with its content
 * split into a list of ExamDetailPart entries; Lombok's @Data generates the accessors, equals,
 * hashCode and toString.
 */
package cn.mirevo.teach.assistant.exampaper.rsp;

import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailPart;

import lombok.Data;

import java.util.List;

@Data
public class ExamDetailRsp {
    private String examNum;
    private String examName;
    private String usageNum;
    private String usageName;
    private Integer generateType;
    private String smartCfg;
    private List<ExamDetailPart> content;
}
