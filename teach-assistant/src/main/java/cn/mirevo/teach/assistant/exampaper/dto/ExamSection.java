/*
 * Section of an exam part being modified, holding ExamQuestion entries that modValidate checks.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

@Data
public class ExamSection {
    private String sectionNum;

    private String sectionName;

    private Integer sectionSeq;

    private List<ExamQuestion> questionList;

    public void modValidate() {
        // A null list and an empty list both fail; otherwise each question's validate runs, and
        // any exception ends the check.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(questionList), "questions不能为空");
        for (ExamQuestion question : questionList) {
            question.validate();
        }
    }
}
