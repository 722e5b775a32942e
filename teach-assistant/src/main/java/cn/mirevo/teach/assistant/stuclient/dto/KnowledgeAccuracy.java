package cn.mirevo.teach.assistant.stuclient.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识点正确率
 *
 */
@Data
public class KnowledgeAccuracy {

    /**
     * 知识点名称
     */
    private String name;

    /**
     * 知识点编号
     */
    private String num;

    /**
     * 正确率，百分比文本，如 75.00%
     */
    private String accuracy;

    /**
     * 做题总数
     */
    private Integer questionTotal;

    /**
     * 子知识点
     */
    private List<KnowledgeAccuracy> children;

    /**
     * Wrong answers worked back from the total and the right rate: 8 answers at "75.00%" give 2.
     * Returns null when the total is unset, and 0 when the total is 0 or the rate is blank.
     */
    public static Integer calculateWrongCount(KnowledgeAccuracy accuracy) {
        if (accuracy == null || accuracy.getQuestionTotal() == null) {
            return null;
        }
        int total = accuracy.getQuestionTotal();
        if (total == 0 || StringUtils.isBlank(accuracy.getAccuracy())) {
            return 0;
        }
        // The rate must parse as a decimal once the percent sign is stripped; any other text
        // throws NumberFormatException.
        BigDecimal rate = new BigDecimal(accuracy.getAccuracy().replace("%", "").trim());
        // Right count rounds half up: 3 answers at "50.00%" give 1.5, so 2 right and 1 wrong.
        int right = rate.multiply(BigDecimal.valueOf(total))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).intValue();
        return total - right;
    }
}
