/*
 * Wraps only an exam number; @Data generates its getter, setter and equality methods.
 */
package cn.mirevo.teach.assistant.exampaper.rsp;

import lombok.Data;

@Data
public class ExamFkIdResp {
    private String examNum;
}
