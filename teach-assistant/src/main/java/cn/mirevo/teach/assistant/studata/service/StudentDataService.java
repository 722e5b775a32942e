/*
 * Declares the student-data operations: a filtered list of StudentDataRespDto built from a
 * StudentDataReqDto, a list of ScrmOrgRespDto entries, per-knowledge-point ClassKnowledgeDto
 * statistics, and an export that takes the same StudentDataReqDto, returns nothing and receives
 * the servlet request and response.
 */
package cn.mirevo.teach.assistant.studata.service;

import cn.mirevo.teach.assistant.studata.req.StudentDataReqDto;
import cn.mirevo.teach.assistant.studata.req.StudentKnowledgeReqDto;
import cn.mirevo.teach.assistant.studata.resp.StudentDataRespDto;
import cn.mirevo.teach.common.resp.ClassKnowledgeDto;

import com.kuaike.scrm.common.service.dto.resp.ScrmOrgRespDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface StudentDataService {

    /**
     * 根据条件获取列表
     */
    List<StudentDataRespDto> list(StudentDataReqDto req);

    /**
     * 获取体系列表
     */
    List<ScrmOrgRespDto> scrmOrgList();

    /**
     * 获取知识点维度信息
     */
    List<ClassKnowledgeDto> knowledgeStatistics(StudentKnowledgeReqDto req);

    /**
     * 根据条件导出
     */
    void exportStudentData(StudentDataReqDto req, HttpServletRequest request, HttpServletResponse response);
}
