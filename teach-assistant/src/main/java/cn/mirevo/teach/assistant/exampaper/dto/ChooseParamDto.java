/*
 * Carries how many hard, medium and easy questions to pick and the score per question, plus the
 * picks themselves as question-number-to-id maps, one per difficulty. The getters at the end merge
 * those three maps into a single view of every chosen question.
 */
package cn.mirevo.teach.assistant.exampaper.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.collections4.MapUtils;

/**
 * 指定知识点下的选题参数
 */
@ToString
@Data
public class ChooseParamDto {
    /**
     * 选难题数目
     */
    private Integer hardCount;

    /**
     * Marked transient, so Java serialization skips the three selection maps.
     */
    private transient Map<String, Long> chooseHardQuestionNum2Id;

    /**
     * 选中档题数目
     */
    private Integer middleCount;
    private transient Map<String, Long> chooseMiddleQuestionNum2Id;

    /**
     * 选简单题数目
     */
    private Integer easyCount;

    private transient Map<String, Long> chooseEasyQuestionNum2Id;
    /**
     * 每道题分数
     */
    private BigDecimal perScore;

    /**
     * Rather than rejecting the request, replaces each missing count with 0, so later code can
     * read the counts without null checks.
     */
    public void validate() {
        if (Objects.isNull(hardCount)) {
            hardCount = 0;
        }
        if (Objects.isNull(middleCount)) {
            middleCount = 0;
        }
        if (Objects.isNull(easyCount)) {
            easyCount = 0;
        }
    }

    /**
     * 汇总简单、中档、难题选中的试题编号到试题Id的映射
     */
    public Map<String, Long> getAllQuestionNum2IdMap() {
        // The maps are merged in the order easy, middle, hard, so when one question number appears
        // in several maps the hard entry wins. A new HashMap is built on each call.
        Map<String, Long> allQuestionNum2Id = Maps.newHashMap();
        if (MapUtils.isNotEmpty(chooseEasyQuestionNum2Id)) {
            allQuestionNum2Id.putAll(chooseEasyQuestionNum2Id);
        }
        if (MapUtils.isNotEmpty(chooseMiddleQuestionNum2Id)) {
            allQuestionNum2Id.putAll(chooseMiddleQuestionNum2Id);
        }
        if (MapUtils.isNotEmpty(chooseHardQuestionNum2Id)) {
            allQuestionNum2Id.putAll(chooseHardQuestionNum2Id);
        }
        return allQuestionNum2Id;
    }

    public List<String> getAllChooseQuestionNums() {
        // The list order follows HashMap iteration, not the order in which questions were
        // selected.
        return Lists.newArrayList(getAllQuestionNum2IdMap().keySet());
    }

    public List<Long> getAllChooseQuestionIds() {
        return Lists.newArrayList(getAllQuestionNum2IdMap().values());
    }
}
