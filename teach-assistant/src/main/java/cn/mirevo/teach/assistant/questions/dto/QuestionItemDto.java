/*
 * Describes one question for creation or editing: number, knowledge point numbers, difficulty,
 * stem, options text, answer and explanation. validate checks required fields in order and stops
 * at the first failure, and editValidate reuses the same rules.
 */
package cn.mirevo.teach.assistant.questions.dto;

import cn.mirevo.teach.assistant.exampaper.dto.QuestionOptionDto;

import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class QuestionItemDto {
    /**
     * 题编码
     */
    private String num;

    /**
     * 知识点
     */
    private List<String> acknowledgeNums;
    /**
     * 难度区间-int
     */
    private Integer difficultyType;
    /**
     * 题目
     */
    private String description;
    /**
     * 选择项
     */
    private String options;
    /**
     * 正确答案
     */
    private String answer;

    /**
     * 解析视频 URL
     */
    private String explanationVideoUrl;
    /**
     * 解析html富文本
     */
    private String explanation;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(acknowledgeNums), "acknowledgeNums is null or empty");
        // The null check comes before the comparisons, so a null difficultyType fails the check
        // instead of throwing NullPointerException on unboxing.
        Preconditions.checkArgument(Objects.nonNull(difficultyType) && difficultyType >= 1 && difficultyType <= 3, "difficultyType should in [1,2,3]");
        Preconditions.checkArgument(StringUtils.isNotBlank(description), "description is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(options), "options is null or empty");
        try {
            // An IOException from parsing becomes a PARAM_ERROR BusinessException; the size
            // check's IllegalArgumentException is not caught and passes through unchanged.
            List<QuestionOptionDto> optionList = JacksonUtil.str2List(options, QuestionOptionDto.class);
            // For example, options that parse to a single entry fail here.
            Preconditions.checkArgument(CollectionUtils.size(optionList) >= 2, "options至少要有2个选项");
        } catch (IOException e) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "option格式异常");
        }

        // The answer is only required to be non-blank; it is not compared against the options.
        Preconditions.checkArgument(StringUtils.isNotBlank(answer), "未设置正确答案");
    }

    /**
     * Editing applies exactly the checks of validate.
     */
    public void editValidate() {
        this.validate();
    }
}
