/*
 * Turns a validated operation-log request into one OpLog row and inserts it, stamping the operator
 * as creator, updater and actor.
 */
package cn.mirevo.teach.assistant.system.service.impl;

import cn.mirevo.teach.assistant.dao.entity.OpLog;
import cn.mirevo.teach.assistant.dao.mapper.OpLogMapper;
import cn.mirevo.teach.assistant.system.req.OpLogReq;
import cn.mirevo.teach.assistant.system.service.OpLogService;
import cn.mirevo.teach.common.utils.IdGen;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpLogServiceImpl implements OpLogService {
    private static final Logger log = LoggerFactory.getLogger(OpLogServiceImpl.class);
    @Autowired
    private OpLogMapper opLogMapper;
    @Autowired
    private IdGen idGen;

    @Override
    public void addLog(OpLogReq req) {
        // Validation runs first, so an invalid request throws before an id is drawn or anything is
        // written.
        req.validate();
        OpLog item = new OpLog();
        item.setBizId(req.getBizId());
        item.setContent(req.getJson());
        item.setCreateBy(req.getOperatorId());
        // Each timestamp calls LocalDateTime.now() separately, so the create, op and update times
        // may differ slightly.
        item.setCreateTime(LocalDateTime.now());
        // The row number comes from the shared IdGen generator.
        item.setNum(idGen.getNum());
        item.setOpId(req.getOperatorId());
        item.setOpTime(LocalDateTime.now());
        item.setOpType(req.getOpType().getType());
        item.setUpdateBy(req.getOperatorId());
        item.setUpdateTime(LocalDateTime.now());
        opLogMapper.insert(item);
    }
}
