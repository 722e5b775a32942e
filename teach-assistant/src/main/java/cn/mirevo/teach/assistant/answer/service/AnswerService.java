package cn.mirevo.teach.assistant.answer.service;

import cn.mirevo.teach.assistant.answer.dto.AnswerEvent;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.req.ExamNumReq;
import cn.mirevo.teach.assistant.answer.req.ScanResultDto;

import java.math.BigDecimal;

/**
 * 答题服务接口
 */

public interface AnswerService {

	/**
	 * 答题
	 * 
	 * @param req
	 * @return
	 */
	String answer(AnswerReq req);

	/**
	 * 包装在事务内发生的答题
	 *
	 * @param req 请求信息
	 * @param operatorId 操作人Id
	 * @param bizId 业务ID
	 * @param examScore 试卷总分
	 * @return
	 */
	AnswerEvent wrapAnswerTransaction(AnswerReq req, Long operatorId, Long bizId, BigDecimal examScore);

	/**
	 * 答题扫码
	 * @param req
	 * @return
	 */
	ScanResultDto scan(ExamNumReq req);

}
