/*
 * MyBatis-Plus mapper for TeachComment rows, offering only the CRUD methods inherited from
 * BaseMapper.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.TeachComment;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface TeachCommentMapper extends BaseMapper<TeachComment> {
}
