/*
 * One entry in a student's exam list: result, exam and class-exam identifiers, exam name, exam and
 * update times, rank among total participants, score and accuracy as strings, and integer status
 * codes.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import lombok.Data;

import java.util.Date;

@Data
public class StuExamListRsp {

    /**
     * 成绩编号
     */
    private String examResultNum;

    /**
     * 考试名称
     */
    private String examName;

    /**
     * 考试时间
     */
    private Date examDate;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 排名
     */
    private Integer rank;

    /**
     * 总人数
     */
    private Integer totalUser;

    /**
     * 成绩
     */
    private String score;

    /**
     * 正确率
     */
    private String accuracy;

    /**
     * 考试状态
     */
    private Integer examStatus;

    /**
     * 考试编号
     */
    private String examNum;

    /**
     * 考试讲解状态
     */
    private Integer publicExplanationStatus;

    /**
     * 班级考试编号
     */
    private String classExamNum;
}
