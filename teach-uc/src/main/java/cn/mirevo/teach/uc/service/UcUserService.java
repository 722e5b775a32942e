/*
 * Contract for user accounts. It resolves user ids from organization node ids and fetches users by
 * id or by node. It pages users from a filter request, adds an account (returning an int), and
 * deletes, resets the password of or edits one. It also searches user ids by keyword within one
 * business and looks a user up by login name.
 */
package cn.mirevo.teach.uc.service;

import cn.mirevo.teach.permission.dto.request.UserModReqDto;
import cn.mirevo.teach.uc.dto.req.UserAddReqDto;
import cn.mirevo.teach.uc.dto.req.UserBaseReqDto;
import cn.mirevo.teach.uc.dto.req.UserListReqDto;
import cn.mirevo.teach.uc.dto.resp.PageData;
import cn.mirevo.teach.uc.dto.resp.UserRespDto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface UcUserService {
     Set<Long> queryUserIdsByNodeIds(Collection<Long> nodeIds);

     List<UserRespDto> getUsersByIds(Collection<Long> userIds);

     PageData<List<UserRespDto>> list(UserListReqDto req);

     int add(UserAddReqDto req);

     void del(UserBaseReqDto req);

      void resetPassword(UserBaseReqDto req);

    /**
     * 编辑帐号
     * @param req
     */
    void mod(UserModReqDto req);

    /**
     * 根据nodeIds 查询成员
     * @param nodeIds
     * @return
     */
    List<UserRespDto> queryUserByNodeIds(Collection<Long> nodeIds);

    /**
     * 根据关键字查询用户id
     * @param keyWords
     * @param bizId
     * @return
     */
    Set<Long> getUserIdsByQuery(String keyWords,Long bizId);

    UserRespDto getUserInfoByLoginName(String loginName);
}
