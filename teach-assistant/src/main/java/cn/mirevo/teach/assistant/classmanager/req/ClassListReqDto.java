/*
 * Lombok data holder for class-list filters and paging with no validate method, so any field,
 * including both start dates and the supervisor ID set, may be null.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

@Data
public class ClassListReqDto {
    private String className;
    private String classCode;
    private PageDto pageDto;
    private Long teacherId;
    private Date classStartDate1;
    private Date classStartDate2;
    private String bizUnitCode;
    private Long branchSchoolId;
    private String examTypeCode;
    private String examPeriod;

    private Set<Long> superVisorIds;
}
