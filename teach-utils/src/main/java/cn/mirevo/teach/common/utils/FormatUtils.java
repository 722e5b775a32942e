/*
 * Turns counts into percentage strings and scores into rank maps. Every rate method funnels into
 * getRate with a total and a count, each choosing how a null wrong count is read. Both rank
 * methods share one generic rank routine over any Comparable.
 */
package cn.mirevo.teach.common.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 比率与排名的格式化。比率都是两位小数的百分比文本，如 2/3 为 "66.67%"，分母为空或0时为 "0.00%"。
 */
public class FormatUtils {

    private static final String DEFAULT_RATE = "0.00%";

    private static final String ABCD = "ABCD";

    public static String getDefaultRate() {
        return DEFAULT_RATE;
    }

    /**
     * count / total
     */
    public static String getRate(Integer total, Integer count) {
        // A zero or null total, or a null count, returns the default text instead of dividing.
        if (total == null || total == 0 || count == null) {
            return DEFAULT_RATE;
        }
        // Multiplying by 100 before dividing keeps rounding to one step at two decimals: count 1
        // and total 8 give 100/8 = 12.50, printed "12.50%". toPlainString avoids exponent
        // notation.
        return BigDecimal.valueOf(count).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP).toPlainString() + "%";
    }

    /**
     * 正确率 = (做题数 - 错题数) / 做题数
     */
    public static String getRightRate(Integer finishCount, Integer wrongCount) {
        if (finishCount == null) {
            return DEFAULT_RATE;
        }
        // A null wrong count counts as zero: finish 10 with wrong null gives 10/10 = "100.00%".
        // Finish 0 reaches getRate's zero-total default.
        return getRate(finishCount, finishCount - (wrongCount == null ? 0 : wrongCount));
    }

    /**
     * 错误率 = 错题数 / 做题数
     */
    public static String getWrongRate(Integer finishCount, Integer wrongCount) {
        return getRate(finishCount, wrongCount == null ? 0 : wrongCount);
    }

    /**
     * 正确率 = 答对数 / 有效答案数
     */
    public static String getRightRateWithValidAnswer(Integer validAnswerCount, Integer rightCount) {
        return getRate(validAnswerCount, rightCount);
    }

    /**
     * 是否为 A、B、C、D 中的单个选项
     */
    public static boolean isInABCD(String option) {
        // The length check rejects strings such as "AB" or "BCD" that contains alone would accept;
        // matching is case-sensitive, so "a" is false.
        return option != null && option.length() == 1 && ABCD.contains(option);
    }

    /**
     * 分数 -> 名次，分高者在前，同分同名次，其后名次跳过并列的人数（如 90,90,80 为 1,1,3）。空值不参与。
     */
    public static Map<BigDecimal, Integer> getRankByScore(List<BigDecimal> scoreList) {
        return rank(scoreList);
    }

    /**
     * 同 getRankByScore，用于整数（如做题数）
     */
    public static Map<Integer, Integer> getRankByScoreInt(List<Integer> scoreList) {
        return rank(scoreList);
    }

    private static <T extends Comparable<? super T>> Map<T, Integer> rank(List<T> scoreList) {
        Map<T, Integer> rankMap = Maps.newHashMap();
        if (scoreList == null) {
            return rankMap;
        }
        // Nulls are dropped, then scores are sorted highest first.
        List<T> sorted = scoreList.stream().filter(Objects::nonNull)
                .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        for (int i = 0; i < sorted.size(); i++) {
            // putIfAbsent keeps the first position at which a score appears, which gives the
            // skipped ranks; a null list yields an empty map.
            rankMap.putIfAbsent(sorted.get(i), i + 1);
        }
        return rankMap;
    }
}
