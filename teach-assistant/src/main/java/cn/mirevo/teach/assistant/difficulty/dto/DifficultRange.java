/*
 * Holds one numeric bound pair for a difficulty type, with flags saying whether each endpoint
 * counts as inside the range.
 */
package cn.mirevo.teach.assistant.difficulty.dto;

import cn.mirevo.teach.assistant.enums.DifficultyType;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DifficultRange {

    private DifficultyType difficultyType;

    private BigDecimal min;

    private BigDecimal max;

    // 是否含有最小值
    private boolean includeMin;

    // 是否含有最大值
    private boolean includeMax;
}
