package cn.mirevo.teach.assistant.stuclient.service;

import cn.mirevo.teach.assistant.dao.entity.ErrorBook;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.stuclient.req.CollectAddReq;
import cn.mirevo.teach.assistant.stuclient.req.CollectDelReq;
import cn.mirevo.teach.assistant.stuclient.req.ErrorBookDelReq;
import cn.mirevo.teach.assistant.stuclient.req.ErrorBookReanswerReq;
import cn.mirevo.teach.assistant.stuclient.req.ErrorQuestionListReq;
import cn.mirevo.teach.assistant.stuclient.req.QuestionDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.QuestionExplanationModReq;
import cn.mirevo.teach.assistant.stuclient.rsp.AnswerErrorRecordRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.ErrorBookReanswerResp;
import cn.mirevo.teach.assistant.stuclient.rsp.KnowledgeResp;
import cn.mirevo.teach.assistant.stuclient.rsp.QuestionDetailRsp;
import cn.mirevo.teach.common.dto.NumReq;

import java.util.List;

/**
 * Student-side contract for the error book and the collect list. Each list is grouped as a
 * KnowledgeResp, and queries that take no user argument work on the current login. Question detail
 * can be looked up from either list, or by one answer record number, which names a single exam or
 * practice session.
 */
public interface ErrorBookAndCollectService {
    /**
     * 批量添加错题本
     * @param addList 批量提交的题目
     */
    void addErrorBook(List<ErrorBook> addList);

    /**
     * 错题本列表查询
     * @return KnowledgeResp
     */
    KnowledgeResp queryErrorBookList();

    /**
     * 从错题本移除题目
     * @param req ErrorBookDelReq
     */
    void delErrorBook(ErrorBookDelReq req);

    /**
     * 收藏列表查询
     * @return KnowledgeResp
     */
    KnowledgeResp queryCollectList();

    /**
     * 收藏列表新增
     * @param req CollectAddReq
     */
    void addCollect(CollectAddReq req);

    /**
     * 收藏列表移除
     * @param req CollectDelReq
     */
    void delCollect(CollectDelReq req);

    /**
     * 在错题本或者收藏列表中，根据题目编号查询题目详情
     * @param req 根据题目编号查询题目详情
     * @return List
     */
    List<QuestionDetailRsp> queryErrorOrCollectQuestionDetail(QuestionDetailReq req);

    /**
     * 老师推荐解析修改
     * @param req 修改的题目解析
     */
    void modQuestionExplanation(QuestionExplanationModReq req);

    /**
     * 所选目录下错题重答
     * @param req 分页查询参数
     * @return List
     */
    List<QuestionItem> errorForAnswerQuestionList(ErrorQuestionListReq req);

    /**
     * 错题重答暂存数据查询服务
     * @param req 暂存的答案，用来重答
     * @return ErrorBookReanswerResp
     */
    ErrorBookReanswerResp reanswer(ErrorBookReanswerReq req);

    /**
     * 根据session num去查询答题的错误记录
     * @param req Req
     * @return List AnswerErrorRecordRsp 考试列表和练习的返回
     */
    List<AnswerErrorRecordRsp> answerErrorRecord(ErrorQuestionListReq req);

    /**
     * 根据错题本的record number查询考试中间记录中的类型查询
     * 维度是考试或练习的一次记录num
     * @param req 根据num查询的错题详情
     * @return List<QuestionDetailRsp>
     */
    List<QuestionDetailRsp> questionDetailByAnswerRecordNum(NumReq req);

}
