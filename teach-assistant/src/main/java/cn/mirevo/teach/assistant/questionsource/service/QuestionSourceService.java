package cn.mirevo.teach.assistant.questionsource.service;

import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceAddReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceEnableReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceListReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceModReq;
import cn.mirevo.teach.assistant.questionsource.rsp.QuestionSourceListItem;

import java.util.List;

/**
 * 题源
 *
 */
public interface QuestionSourceService {

    /**
     * 列表查询
     *
     * @param req query condition
     * @return result
     */
    List<QuestionSourceListItem> list(QuestionSourceListReq req);

    /**
     * 添加
     *
     * @param req question source add req
     */
    void add(QuestionSourceAddReq req);

    /**
     * 修改
     *
     * @param req question source mod req
     */
    void mod(QuestionSourceModReq req);

    /**
     * 禁用/启用
     *
     * @param req question source enable req
     */
    void enable(QuestionSourceEnableReq req);

    /**
     * 根据num查询id
     *
     * @param num 题源编码
     * @return result
     */
    Long queryIdByNum(String num);
}
