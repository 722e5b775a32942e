/*
 * Declares a service contract with one call that maps a request to a list of simple user info
 * responses.
 */
package cn.mirevo.teach.common.service;

import cn.mirevo.teach.common.req.UserSimpleInfoReq;
import cn.mirevo.teach.common.resp.UserSimpleInfoResp;

import java.util.List;

public interface TeachUserService {

    /**
     * 查询用户简要信息列表
     */
    List<UserSimpleInfoResp> getUserSimpleInfos(UserSimpleInfoReq req);
}
