/*
 * Carries a difficulty change for one business ID; validate throws IllegalArgumentException on bad
 * counts.
 */
package cn.mirevo.teach.assistant.difficulty.req;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class DifficultyModReq {

    private Long bizId;

    private Integer answerCount;

    private Integer minRightCount;

    private Integer maxRightCount;

    public void validate() {
        Preconditions.checkArgument(null != answerCount && answerCount > 0, "答题次数必须大于0");
        Preconditions.checkArgument(null != minRightCount && null != maxRightCount, "正确率不能为空");
        // This comparison runs only after the null check above passes, so unboxing is safe; equal
        // bounds such as 3 and 3 fail.
        Preconditions.checkArgument(minRightCount < maxRightCount, "正确率左位必须小于右位");
    }

}
