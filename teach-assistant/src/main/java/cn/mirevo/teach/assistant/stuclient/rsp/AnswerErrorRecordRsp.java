/*
 * Summary row for one answer record, pairing its counts with a decimal correctness rate.
 */
package cn.mirevo.teach.assistant.stuclient.rsp;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class AnswerErrorRecordRsp {

    private String num;

    private Date createTime;

    private Integer questionCount;

    /**
     * BigDecimal keeps this rate as an exact decimal instead of a binary double.
     */
    private BigDecimal rightRate;

    private Integer rightCount;
}
