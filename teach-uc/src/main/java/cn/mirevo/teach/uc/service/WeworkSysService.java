/*
 * Contract for two system setup steps: initializing a system's base information and updating one
 * system's menu codes, both taken from request objects.
 */
package cn.mirevo.teach.uc.service;

import cn.mirevo.teach.uc.dto.req.InitSystemInfoReqDto;
import cn.mirevo.teach.uc.dto.req.UpdateBizMenuCodeDto;

public interface WeworkSysService {
    /**
     * 系统初始化
     * @param req 系统初始化信息
     */
    void initSystemBaseInfo(InitSystemInfoReqDto req);

    /**
     * 更新某个系统的菜单
     * @param req
     */
    void updateMenuCodes(UpdateBizMenuCodeDto req);
}
