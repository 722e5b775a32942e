package cn.mirevo.teach.assistant.examticket.service;

import cn.mirevo.teach.assistant.examticket.req.ExamTicketExportReq;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 准考证服务
 */
public interface ExamTicketService {

  /**
   * 导出准考证
   * @param params  导出参数（模考编号）
   */
  void export(ExamTicketExportReq params, HttpServletRequest request, HttpServletResponse response);

}
