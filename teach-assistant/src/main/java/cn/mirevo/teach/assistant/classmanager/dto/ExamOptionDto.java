package cn.mirevo.teach.assistant.classmanager.dto;

import cn.mirevo.teach.common.utils.FormatUtils;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

/**
 * @className:ExamOptionDto
 * @description: 选项作答统计
 */
@Data
public class ExamOptionDto {

    /**
     * 选项，A、B、C、D
     */
    private String option;

    /**
     * 选择该选项的次数
     */
    private Integer count;

    /**
     * 选择比例
     */
    private String rate;

    /**
     * An option nobody chose: count 0 and the default rate.
     */
    public static ExamOptionDto buildDefault(String option) {
        ExamOptionDto dto = new ExamOptionDto();
        dto.setOption(option);
        dto.setCount(0);
        dto.setRate(FormatUtils.getDefaultRate());
        return dto;
    }

    /**
     * Options A to D, each with count 0; the list is mutable.
     */
    public static List<ExamOptionDto> buildDefaultList() {
        List<ExamOptionDto> list = Lists.newArrayList();
        // Always exactly four entries; a question with more options gets no default entry past D.
        for (String option : new String[]{"A", "B", "C", "D"}) {
            list.add(buildDefault(option));
        }
        return list;
    }
}
