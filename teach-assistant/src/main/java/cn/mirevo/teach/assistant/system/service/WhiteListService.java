package cn.mirevo.teach.assistant.system.service;

import cn.mirevo.teach.assistant.dao.dto.WhiteListQuery;
import cn.mirevo.teach.assistant.system.req.WhiteListReq;

import java.util.List;

/**
 * 白名单服务
 */
public interface WhiteListService {

    /**
     * Adds the request's mobiles to the white list of the current user's organisation.
     */
    void add(WhiteListReq req);

    /**
     * Removes the request's mobiles from the current user's organisation's white list.
     */
    void delete(WhiteListReq req);

    /**
     * 查询白名单手机号列表
     * @param req 查询参数
     * @return 手机号列表
     */
    List<String> list(WhiteListQuery req);

    /**
     * 检查手机号是否在白名单中
     * @param bizId 机构id
     * @param mobile 手机号
     * @return true: 在白名单中, false: 不在白名单中
     */
    boolean containsMobile(Long bizId, String mobile);
}
