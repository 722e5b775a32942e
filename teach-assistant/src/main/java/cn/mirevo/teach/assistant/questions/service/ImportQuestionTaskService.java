/*
 * Declares the import-task detail operations: adding a detail, which returns a String, querying
 * details through a request object, and applying an operation to a detail, each driven by its own
 * request type.
 */
package cn.mirevo.teach.assistant.questions.service;

import cn.mirevo.teach.assistant.questions.req.ImportQuestionTaskAddReq;
import cn.mirevo.teach.assistant.questions.req.ImportQuestionTaskDetailOpReq;
import cn.mirevo.teach.assistant.questions.req.ImportTaskDetailReq;
import cn.mirevo.teach.assistant.questions.resp.ImportTaskDetailResp;

public interface ImportQuestionTaskService {

    /**
     * 添加明细
     *
     * @param req
     */
    String addTaskDetail(ImportQuestionTaskAddReq req);

    /**
     * 查询明细
     *
     * @param req
     * @return
     */
    ImportTaskDetailResp queryDetail(ImportTaskDetailReq req);

    /**
     * 操作明细
     *
     * @param req
     */
    void opDetail(ImportQuestionTaskDetailOpReq req);
}
