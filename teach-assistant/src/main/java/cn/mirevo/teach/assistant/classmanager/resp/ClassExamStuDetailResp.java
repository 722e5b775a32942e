/*
 * Per-student exam detail returning a remark together with QuestionExplainResp items for the
 * explained questions.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import java.util.List;

import lombok.Data;

@Data
public class ClassExamStuDetailResp {

    /**
     * 学生评语
     */
    private String stuExamRemark;

    /**
     * 讲评题目
     */
    private List<QuestionExplainResp> explainResps;
}
