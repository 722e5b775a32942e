package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.StuQuestionExplain;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Each lookup takes bizId and userId along with the question ids.
 */
public interface StuQuestionExplainMapper extends BaseMapper<StuQuestionExplain> {

    /**
     * Live explanations of one student for the given questions.
     */
    List<StuQuestionExplain> queryExplainsBy(@Param("bizId") Long bizId, @Param("userId") Long userId,
                                             @Param("qIds") Collection<Long> qIds);

    /**
     * The student's explanation row for one question, deleted or not, so it can be revived.
     */
    StuQuestionExplain queryStuExplain(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("qId") Long qId);
}
