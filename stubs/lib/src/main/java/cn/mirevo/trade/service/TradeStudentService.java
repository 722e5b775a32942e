/*
 * Stand-in for the trade system's student service (students, their mobiles and WeChat bindings),
 * which is another system and cannot be had here. TradeStudentServiceStandIn answers it from its
 * own tables.
 */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StudentInfoReqDto;
import cn.mirevo.trade.dto.StudentInfoRespDto;

import java.util.List;
import java.util.Set;

public interface TradeStudentService {

    /**
     * 根据unionId查询学员, null when none is bound to it
     */
    StudentInfoRespDto getStudentInfoByUnionId(Long bizId, String unionId);

    /**
     * 根据openId查询学员, null when none is bound to it
     */
    StudentInfoRespDto getStudentInfoByOpenId(Long bizId, String openId);

    /**
     * 解绑: the students of the corp with this mobile lose their WeChat binding
     */
    void unbindByMobile(String corpId, String mobile);

    /**
     * 绑定手机号: the student of the business with this mobile gets the WeChat binding, created when
     * there is none yet
     */
    StudentInfoRespDto insertOrUpdateStudentInfo(StudentInfoReqDto reqDto);

    /**
     * 按姓名或手机号查询学员id
     */
    Set<Long> getStudentIds(Long bizId, String query);

    /**
     * 根据学员id查询学员信息
     */
    List<StuInfoDto> getStuInfoByIds(List<Long> studentIds);
}
