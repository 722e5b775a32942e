/*
 * Declares a service contract with two request-to-response calls: one returns a single student
 * global report object, the other returns a list of class and exam data entries.
 */
package cn.mirevo.teach.common.service;

import cn.mirevo.teach.common.req.StudentClassExamDataReq;
import cn.mirevo.teach.common.req.StudentGlobalReportReq;
import cn.mirevo.teach.common.resp.StudentClassExamDataResp;
import cn.mirevo.teach.common.resp.StudentGlobalReportResp;

import java.util.List;

public interface TeachStudentService {

    /**
     * 获取单个学员的全局大报告
     */
    StudentGlobalReportResp getGlobalReportByStudentId(StudentGlobalReportReq req);

    /**
     * 列出学员所参加班级及其考试数据
     */
    List<StudentClassExamDataResp> getClassExamData(StudentClassExamDataReq req);
}
