/*
 * Stand-in for the trade system's class service (classes and their students), which is another
 * system and cannot be had here. TradeClassServiceStandIn answers it from its own tables.
 */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.ClassListReq;
import cn.mirevo.trade.dto.ClassQueryReqDto;
import cn.mirevo.trade.dto.ClassSimpleInfoDto;
import cn.mirevo.trade.dto.StuIdsByClassIdsRespDto;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StuInfoResp;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.dto.TradeListResp;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TradeClassService {

    /**
     * 班级学员, those whose name or mobile holds query when it is not blank
     */
    List<StuInfoDto> getStuInfoByClassId(Long bizId, Long classId, String query);

    /**
     * 班级学员分页
     */
    StuInfoResp getStuInfoByClassId(StudentQueryReq req);

    /**
     * 按条件查询班级id
     */
    Set<Long> getClassIds(ClassQueryReqDto reqDto);

    /**
     * 班级学员id分页; studentIds, when not null, narrows the students
     */
    StuIdsByClassIdsRespDto getStuIdsByClassIdsPageDto(Long bizId, List<Long> classIds, List<Long> studentIds,
            PageDto pageDto);

    /**
     * 学员id -> 所在班级id
     */
    Map<Long, List<Long>> getClassByStuIds(Long bizId, List<Long> studentIds);

    List<ClassSimpleInfoDto> getClassSimpleInfoByIds(Long bizId, Collection<Long> classIds);

    /**
     * 学员所在班级id
     */
    List<Long> queryClassIdByStudentId(Long bizId, Long studentId);

    /**
     * 班级编码 -> 班级id
     */
    Map<String, Long> getIdByNum(List<String> classNums);

    Set<Long> getStuIdsByClassIds(Long bizId, List<Long> classIds);

    /**
     * 班级列表
     */
    TradeListResp list(ClassListReq req);

    /**
     * 商户下所有班级的学员id
     */
    Set<Long> getStuIdsByBizId(Long bizId);

    Set<Long> getStuIdsByClassCodes(Long bizId, List<String> classCodes);
}
