/*
 * Request body with knowledge point, type, exam result and exam numbers; none of them are
 * validated here, so any may be null.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

@Data
public class QuestionDetailReq {

    /**
     * 知识点编号
     */
    private String knowledgeNum;

    /**
     * 类型
     */
    private Integer type;

    /**
     * 成绩编号
     */
    private String examResultNum;

    /**
     * 试卷编号
     */
    private String examNum;


}
