package cn.mirevo.teach.assistant.stuclient.dto;

import java.util.List;

import lombok.Data;

/**
 * 课后联考答案要本
 *
 */
@Data
public class AnswerDraftSection {
    /**
     * SubPart名称, Listenine & Reading, Speaking, Reading, Writing
     */
    private String section;
    /**
     * section的序号
     */
    private Integer sectionSeq;

    /**
     * 学生答案
     */
    private List<AnswerDraftQuestion> answers;
}
