package cn.mirevo.teach.assistant.system.service;

import cn.mirevo.teach.assistant.system.req.OpLogReq;

/**
 * Records operator actions as log rows.
 */
public interface OpLogService {


    /**
     * @title: 添加操作日志
     * @param [req]
     * @return void
     */
    void addLog(OpLogReq req);
}
