/*
 * Data holder for saving an exam draft; the class performs no validation of its own.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import lombok.Data;

@Data
public class ExamDraftSaveReq {

    private String examNum;
    private String examName;
    private String usageNum;
    private Integer generateType;
    private String content;
}
