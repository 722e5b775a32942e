/*
 * Detail of one student's exam result: identifiers, name, score and accuracy as strings, question
 * counts, teacher rating and remark, student remark, and per-question answers.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import cn.mirevo.teach.assistant.stuclient.dto.StuExamAnswer;

import lombok.Data;

import java.util.List;

@Data
public class StuExamDetailRsp {

    /**
     * 考试代码
     */
    private String examNum;

    /**
     * 考试成绩编号
     */
    private String examResultNum;

    /**
     * 考试名称
     */
    private String examName;

    /**
     * 得分
     */
    private String score;

    /**
     * 正确率
     */
    private String accuracy;

    /**
     * 题目总数
     */
    private Integer questionTotal;

    /**
     * 正确题目数量
     */
    private Integer questionRight;

    /**
     * 老师评价星级
     */
    private Integer teaStar;

    /**
     * 老师评语
     */
    private String teaRemark;

    /**
     * 学生备注
     */
    private String stuRemark;

    /**
     * 答题信息
     */
    private List<StuExamAnswer> answerList;

}
