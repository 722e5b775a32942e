package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One error-book answer batch of a student, with its counts.
 */
@Data
public class AnswerErrorRecordDto {

    /** 作答批次编号 */
    private String num;

    /** 作答时间 */
    private Date createTime;

    /** 题目数 */
    private Integer questionCount;

    /** 正确率 */
    private BigDecimal rightRate;

    /** 答对数 */
    private Integer rightCount;
}
