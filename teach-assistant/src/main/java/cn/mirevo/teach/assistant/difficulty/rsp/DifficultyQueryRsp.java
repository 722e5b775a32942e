/*
 * Carries one business's difficulty settings back to the caller: the least answer count, and the
 * lower and upper right counts that bound the medium band.
 */
package cn.mirevo.teach.assistant.difficulty.rsp;

import lombok.Data;

@Data
public class DifficultyQueryRsp {
    /**
     * 知道该题的最少答题数
     */
    private Integer answerCount;
    /**
     * 难度区间下限单对次数
     */
    private Integer minRightCount;
    /**
     * 难度区间上限单对次数
     */
    private Integer maxRightCount;

    public DifficultyQueryRsp() {
    }

    public DifficultyQueryRsp(Integer answerCount, Integer minRightCount, Integer maxRightCount) {
        this.answerCount = answerCount;
        this.minRightCount = minRightCount;
        this.maxRightCount = maxRightCount;
    }
}
