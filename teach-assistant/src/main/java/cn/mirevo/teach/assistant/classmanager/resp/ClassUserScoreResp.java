/*
 * Holds one student's class exam result (ranks, score, status, commit time, right rate, wrong
 * question seqs); Lombok @Data generates its accessors.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

@Data
public class ClassUserScoreResp {

    private String num;
    //学生
    private String userNum;
    private String userName;
    //排名
    private Integer rank;
    private Integer totalRank;
    //成绩
    private String score;
    private Integer examStatus;
    private String examStatusDesc;
    private Date examCommitTime;
    private BigDecimal examRightRate;
    /**
     * A Set, so each wrong seq appears at most once.
     */
    private Set<Integer> wrongSeqs;

    private Integer teacherCommentStatus;
    private Integer isStar;
    private Integer errorCount;

}
