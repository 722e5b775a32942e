/*
 * Contract for turning an exam generation request into a generated exam paper response.
 */
package cn.mirevo.teach.assistant.exampaper.service;

import cn.mirevo.teach.assistant.exampaper.req.ExamGenerateReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamGenerateResp;

public interface ExamGenerateService {


    ExamGenerateResp generateExam(ExamGenerateReq req);
}
