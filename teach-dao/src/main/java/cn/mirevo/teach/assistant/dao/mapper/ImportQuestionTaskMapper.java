/*
 * MyBatis-Plus mapper for ImportQuestionTask: BaseMapper supplies CRUD, and queryByNum finds one
 * task by num.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.ImportQuestionTask;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

/**
 * 导入题目任务 mapper
 */
public interface ImportQuestionTaskMapper extends BaseMapper<ImportQuestionTask> {

    ImportQuestionTask queryByNum(@Param("num") String num);
}
