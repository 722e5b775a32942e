/*
 * Score figures keyed by class exam id, held as BigDecimal so decimals stay exact; Lombok @Data
 * generates accessors.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class ClassExamStaticDto {

    private Long classExamId;

    private Integer examCount;

    private BigDecimal maxScore;

    private BigDecimal minScore;

    private BigDecimal averageScore;

    private BigDecimal rightRate;
}
