package cn.mirevo.teach.assistant.questions.resp;

import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;

import java.util.List;

import lombok.Data;

/**
 * One page of question documents and the total number of documents the query matched.
 */
@Data
public class QuestionEsQueryResult {

    /**
     * 命中总数
     */
    private Integer totalSize;

    /**
     * 当前页的题目文档
     */
    private List<QuestionEsModel> list;
}
