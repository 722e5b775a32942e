/*
 * One section of a detail part: its name, number, sequence and the QuestionView list it shows.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import cn.mirevo.teach.assistant.questions.resp.QuestionView;

import java.util.List;

import lombok.Data;

@Data
public class ExamDetailSection {
    private String sectionName;
    private String sectionNum;
    private Integer sectionSeq;

    private List<QuestionView> questionList;
}
