/*
 * Carries the filters of a student data query and copies the class-related ones into a new
 * ClassQueryReqDto. The student query text, paging and date range are kept on this object and not
 * copied.
 */
package cn.mirevo.teach.assistant.studata.req;

import cn.mirevo.trade.dto.ClassQueryReqDto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

@Data
public class StudentDataReqDto {

    /**
     * 学员查询条件
     */
    private String stuQuery;

    /**
     * 授课期号
     */
    private String examPeriod;

    /**
     * 校区id
     */
    private Long branchSchoolId;

    /**
     * 班级名称
     */
    private String className;

    /**
     * 班级编码
     */
    private String classCode;

    /**
     * 主管id
     */
    private Long supervisorId;

    /**
     * 教师id
     */
    private Long teacherId;

    private PageDto pageDto;

    private Date startDate;

    private Date endDate;

    /**
     * Builds a fresh request on each call; the business id comes from the caller, and the other
     * class filters are copied from this object's fields as they are, nulls included.
     */
    public ClassQueryReqDto convert2ClassQueryReqDto(Long bizId, Set<Long> manageUserIds) {
        ClassQueryReqDto reqDto = new ClassQueryReqDto();
        reqDto.setBizId(bizId);
        reqDto.setExamPeriod(this.examPeriod);
        reqDto.setBranchSchoolId(this.branchSchoolId);
        reqDto.setClassName(this.className);
        reqDto.setClassCode(this.classCode);
        // The supervisor filter is the caller's manageUserIds set, not this object's single
        // supervisorId field.
        reqDto.setSupervisorId(manageUserIds);
        reqDto.setTeacherId(this.teacherId);
        return reqDto;
    }
}
