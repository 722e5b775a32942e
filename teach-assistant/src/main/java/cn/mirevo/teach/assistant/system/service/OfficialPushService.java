/*
 * Declares one call that pushes a templated message, filled from params, to the given students of
 * an organization, with an optional page path.
 */
package cn.mirevo.teach.assistant.system.service;

import cn.mirevo.teach.assistant.system.enums.MsgContentEnum;

import java.util.Collection;
import java.util.List;

public interface OfficialPushService{

    /**
     * 推送公众号
     * @param bizId
     */
    void push(Long bizId, Collection<Long> studentIds, MsgContentEnum msgType,
              List<Object> params, String pagePath);

}
