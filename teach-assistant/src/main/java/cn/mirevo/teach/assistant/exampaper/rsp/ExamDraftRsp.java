/*
 * Holds an exam paper draft; Lombok's @Data generates its accessors and equality methods.
 */
package cn.mirevo.teach.assistant.exampaper.rsp;

import lombok.Data;

@Data
public class ExamDraftRsp {
    private String examNum;
    private String examName;
    private String usageNum;
    private Integer generateType;
    /**
     * Content here is one String, unlike the ExamDetailPart list in ExamDetailRsp.
     */
    private String content;
}
