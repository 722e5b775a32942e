/*
 * Request body that pairs a student exam result number with free-text analysis.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

@Data
public class ExamAnalysisReq {

    /**
     * 学生成绩编号
     */
    private String examResultNum;

    /**
     * 分析解释
     */
    private String explain;
}
