/*
 * Lombok data holder for a student's result in one class exam; the score is text, and the wrong
 * sequence numbers are a set, so duplicates collapse.
 */
package cn.mirevo.teach.common.resp;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

@Data
public class StudentClassExamDataResp implements Serializable {
    private String examName;
    private Integer totalRank;
    private Integer errorCount;
    private BigDecimal examRightRate;
    private Date examCommitTime;
    private Integer examStatus;
    private Integer rank;
    private String score;
    private Set<Integer> wrongSeqs;

}
