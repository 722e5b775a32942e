package cn.mirevo.teach.assistant.exampaper.dto;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 试卷中的一道题(材料题含多个小题)
 */
@Data
public class ExamQuestion {
    private String num;

    private List<ExamQuestionsItem> questions;

    /**
     * Every item needs a num, a seq and a score, since saving sums the scores and orders by seq.
     */
    public void validate() {
        // A null list fails here too, since isNotEmpty treats null as empty.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(questions), "questions不能为空");
        for (ExamQuestionsItem item : questions) {
            Preconditions.checkArgument(StringUtils.isNotBlank(item.getNum()), "题目编号不能为空");
            Preconditions.checkArgument(Objects.nonNull(item.getSeq()), "题目序号不能为空");
            // Only presence is checked; saving later parses the score with new BigDecimal, which
            // rejects non-numeric text.
            Preconditions.checkArgument(StringUtils.isNotBlank(item.getScore()), "题目分值不能为空");
        }
    }
}
