/*
 * Scan result: whether answers were already committed, plus the result and class exam numbers.
 */
package cn.mirevo.teach.assistant.answer.req;

import lombok.Data;

@Data
public class ScanResultDto {

    /**
     * 是否已经有提交的答案
     */
    private boolean isCommit;

    /**
     * 作业号
     */
    private String examResultNum;

    private String classExamNum;

}
