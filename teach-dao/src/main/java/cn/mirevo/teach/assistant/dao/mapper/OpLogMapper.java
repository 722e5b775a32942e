package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.OpLog;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * Mapper for ta_op_log rows.
 */
public interface OpLogMapper extends BaseMapper<OpLog> {
}
