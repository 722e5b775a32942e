/*
 * Operations on exams: listing, saving or updating, deleting, fetching by number (including a
 * cached result), detail and structure views, export written to an HttpServletResponse, shelf and
 * public-explanation status changes, refresh of exam and count data, and class-exam rank updates
 * for a date or for one class exam. getExamNumLink also writes to an HttpServletResponse and
 * declares WxErrorException from the WxJava WeChat library alongside IOException, so its callers
 * must handle both. queryByNums and detail return Exam entities, whereas examDetail returns an
 * ExamDetailRsp built from an ExamDetailReq. updateStatic takes a bizId together with a collection
 * of ids.
 */
package cn.mirevo.teach.assistant.exampaper.service;

import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.exampaper.dto.ExamRefreshData;
import cn.mirevo.teach.assistant.exampaper.dto.ExamResultDto;
import cn.mirevo.teach.assistant.exampaper.req.ExamDelReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamDetailReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamFkIdReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamListReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamPublicExplanationStatusReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamSaveReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamShelfStatusReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamDetailRsp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamFkIdResp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamListRsp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamStructureResp;
import cn.mirevo.teach.common.dto.NumReq;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import me.chanjar.weixin.common.error.WxErrorException;

public interface ExamService {
    List<ExamListRsp> list(ExamListReq req);

    void saveOrUpdateExam(ExamSaveReq req);

    void delExam(ExamDelReq req);

    ExamResultDto getExamCacheByNum(String num);

    List<Exam> queryByNums(Collection<String> nums);

    void updateStatic(Long bizId, Collection<Long> ids);

    ExamDetailRsp examDetail(ExamDetailReq req);

    Exam detail(String num);

    ExamStructureResp getStructure(NumReq req);

    void export(ExamDetailReq req, HttpServletResponse response) throws Exception;

    void refreshData(ExamRefreshData data);

    void refreshExamCountData();

    ExamFkIdResp queryExamInfo(ExamFkIdReq req);

    void getExamNumLink(ExamFkIdReq req, HttpServletResponse response) throws WxErrorException, IOException;

    void updateExamShelfStatus(ExamShelfStatusReq req);

    void updatePublicExplanationStatus(ExamPublicExplanationStatusReq req);

    void updateClassExamRank(Date date);

    void updateClassExamRankByClassExamId(Long classExamId);

}
