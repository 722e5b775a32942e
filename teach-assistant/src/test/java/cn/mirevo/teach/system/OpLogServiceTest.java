/*
 * Tests that addLog writes one op_log row per call with the operator id, the type's code, the JSON
 * text, a time and its own num. A blank JSON or a missing type is rejected with an
 * IllegalArgumentException and nothing written. Rows are read back per business in id order.
 */
package cn.mirevo.teach.system;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.OpLog;
import cn.mirevo.teach.assistant.dao.mapper.OpLogMapper;
import cn.mirevo.teach.assistant.enums.OpType;
import cn.mirevo.teach.assistant.system.req.OpLogReq;
import cn.mirevo.teach.assistant.system.service.OpLogService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OpLogServiceTest extends TeachTestBase {

    @Autowired
    private OpLogService opLogService;
    @Autowired
    private OpLogMapper opLogMapper;

    @Test
    void addLogKeepsOneRowPerAction() {
        long bizId = System.nanoTime();
        opLogService.addLog(req(bizId, OpType.MOD_EXAM, "{\"examNum\":\"e1\"}"));
        opLogService.addLog(req(bizId, OpType.DEL_QUESTIONS, "{\"num\":\"q1\"}"));

        List<OpLog> logs = logs(bizId);
        // MOD_EXAM is stored as code 4 and DEL_QUESTIONS as code 3, in the order the calls were
        // made.
        assertThat(logs).extracting(OpLog::getOpType).containsExactly(4, 3);
        assertThat(logs).extracting(OpLog::getContent).containsExactly("{\"examNum\":\"e1\"}", "{\"num\":\"q1\"}");
        assertThat(logs).allSatisfy(log -> {
            // The operator id 11 from the request fills both the operator and creator columns.
            assertThat(log.getOpId()).isEqualTo(11L);
            assertThat(log.getCreateBy()).isEqualTo(11L);
            assertThat(log.getOpTime()).isNotNull();
        });
        assertThat(logs.get(0).getNum()).isNotEqualTo(logs.get(1).getNum());

        // JSON made of whitespace only counts as blank.
        assertThatThrownBy(() -> opLogService.addLog(req(bizId, OpType.MOD_EXAM, " ")))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> opLogService.addLog(req(bizId, null, "{}")))
                .isInstanceOf(IllegalArgumentException.class);
        // Still two rows, so the rejected calls wrote nothing.
        assertThat(logs(bizId)).hasSize(2);
    }

    private List<OpLog> logs(long bizId) {
        return opLogMapper.selectList(new QueryWrapper<OpLog>().eq("biz_id", bizId).orderByAsc("id"));
    }

    /**
     * Builds a request with the fixed operator 11 that the checks above expect.
     */
    private static OpLogReq req(long bizId, OpType type, String json) {
        OpLogReq req = new OpLogReq();
        req.setBizId(bizId);
        req.setOperatorId(11L);
        req.setOpType(type);
        req.setJson(json);
        return req;
    }
}
