/*
 * Stand-in for the trade system's DTO ClassListReq (class list query of a teacher or the supervisors he manages).
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ClassListReq implements Serializable {
    private Long bizId;
    private String corpId;
    /** 当前操作人 */
    private Long userId;
    private String bizUnitCode;
    private String examTypeCode;
    /** 开班日期起 */
    private Date classStartDate1;
    /** 开班日期止 */
    private Date classStartDate2;
    private String classCode;
    private String className;
    private PageDto pageDto;
    private String examPeriod;
    /** 授课人 */
    private Long teacherId;
    /** 业务管理员: classes these users supervise are listed too */
    private List<Long> superVisorIds;
}
