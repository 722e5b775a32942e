/*
 * Serializable bound pair for a difficulty type, where each bound has a comparison symbol in place
 * of boolean inclusion flags.
 */
package cn.mirevo.teach.assistant.difficulty.dto;

import cn.mirevo.teach.assistant.enums.CompSymbol;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RangeDto implements Serializable {

    /**
     * Plain integer code, unlike the enum used in DifficultRange.
     */
    private Integer difficultyType;

    private BigDecimal left;

    private CompSymbol leftSymbol;

    private BigDecimal right;

    private CompSymbol rightSymbol;
}
