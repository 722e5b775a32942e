/*
 * Carries a question for creation or editing: the source exam number, the type code, optional
 * material text and its sub-question list. validate checks a new question, and editValidate checks
 * an existing one by also requiring num. Both reject an unrecognised type, require material text
 * only for the material type and overwrite material with "" for the other types. Each item is then
 * passed to its matching check. Guava's checkArgument throws IllegalArgumentException with the
 * given message on the first failure.
 */
package cn.mirevo.teach.assistant.questions.req;

import cn.mirevo.teach.assistant.enums.QuestionType;
import cn.mirevo.teach.assistant.questions.dto.QuestionItemDto;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class QuestionDto {

    private String num;

    private String sourceExamNum;

    private Integer type;

    private String material;

    private List<QuestionItemDto> questionList;


    /**
     * Does not look at num, so an unsaved question with no number passes.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(sourceExamNum), "sourceExamNum is null or empty");
        Preconditions.checkArgument(Objects.nonNull(QuestionType.getByType(type)), "type is not valid");
        if (Objects.equals(QuestionType.MATERIAL.getType(), type)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(material), "material is null or empty");
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(questionList) && CollectionUtils.size(questionList) >= 1, "questionList is null or empty");
        } else {
            // Mutates the DTO, so any material sent with a non-material question is silently
            // discarded before it is stored.
            material = "";
        }
        // This applies to every type, so even a single non-material question needs at least one
        // item.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(questionList), "questionList is null or empty");
        for (QuestionItemDto questionItemDto : questionList) {
            questionItemDto.validate();
        }
    }

    /**
     * Same rules as validate, plus a non-blank num, with each item held to its edit-time check.
     */
    public void editValidate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(sourceExamNum), "sourceExamNum is null or empty");
        Preconditions.checkArgument(Objects.nonNull(QuestionType.getByType(type)), "type is not valid");
        if (Objects.equals(QuestionType.MATERIAL.getType(), type)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(material), "material is null or empty");
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(questionList) && CollectionUtils.size(questionList) >= 1, "questionList is null or empty");
        } else {
            material = "";
        }
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(questionList), "questionList is null or empty");
        for (QuestionItemDto questionItemDto : questionList) {
            questionItemDto.editValidate();
        }
    }

    /**
     * The list starts empty rather than null so callers can add items directly; such an instance
     * still fails validate until an item is added.
     */
    public static QuestionDto getNewInstance() {
        QuestionDto questionDto = new QuestionDto();
        questionDto.setQuestionList(Lists.newArrayList());
        return questionDto;
    }

}
