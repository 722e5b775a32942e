package cn.mirevo.teach.assistant.stuclient.dto;

import java.util.List;

import lombok.Data;

/**
 * 课后联考答案要本
 *
 */
@Data
public class AnswerDraftPart {
    /**
     * Part名称, 阅读,写作
     */
    private String part;

    /**
     * Part的序号, 1,2,3
     */
    private Integer partSeq;

    /**
     * 学生的答案
     */
    private List<AnswerDraftSection> sections;
}
