/*
 * Manages an organization's whitelist of mobile numbers. For add, delete and list, the
 * organization and user come from LoginUtils' current user, not from the request. containsMobile
 * instead uses the bizId passed in and reads no login. add and delete run in transactions that
 * roll back on any exception, so a batch is written or removed as a whole.
 */
package cn.mirevo.teach.assistant.system.service.impl;

import cn.mirevo.teach.assistant.dao.dto.WhiteListQuery;
import cn.mirevo.teach.assistant.dao.entity.WhiteList;
import cn.mirevo.teach.assistant.dao.mapper.WhiteListMapper;
import cn.mirevo.teach.assistant.system.req.WhiteListReq;
import cn.mirevo.teach.assistant.system.service.WhiteListService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WhiteListServiceImpl implements WhiteListService {
    private static final Logger log = LoggerFactory.getLogger(WhiteListServiceImpl.class);

    @Autowired
    private WhiteListMapper whiteListMapper;
    @Autowired
    private IdGen idGen;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(WhiteListReq req) {
        log.info("add req={}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long userId = currentUser.getId();
        Long bizId = currentUser.getBizId();
        List<WhiteList> list = Lists.newArrayList();
        // Builds one row per mobile, each with its own number. The loop does no deduplication, so
        // a mobile listed twice yields two rows unless validate or the mapper refuses it.
        for (String mobile : req.getMobiles()) {
            WhiteList item = new WhiteList();
            item.setBizId(bizId);
            item.setNum(idGen.getNum());
            item.setMobile(mobile);
            item.setCreateBy(userId);
            item.setCreateTime(LocalDateTime.now());
            item.setUpdateBy(userId);
            item.setUpdateTime(LocalDateTime.now());
            item.setIsDeleted(0);
            list.add(item);
        }
        whiteListMapper.batchInsert(list);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(WhiteListReq req) {
        log.info("delete with req={}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long userId = currentUser.getId();
        Long bizId = currentUser.getBizId();
        // The current user's id is passed to the mapper along with the organization and mobiles,
        // which limits the delete to the caller's organization.
        whiteListMapper.deleteByMobiles(bizId, req.getMobiles(), userId);
    }

    @Override
    public List<String> list(WhiteListQuery req) {
        log.info("list with req={}", req);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        req.validate();
        // Overwrites any bizId in the query, so a caller can list only its own organization.
        req.setBizId(currentUserInfo.getBizId());
        List<String> mobiles = whiteListMapper.queryList(req);
        // Paging info is filled only when a pageDto is present. For example, 5 returned mobiles
        // and a countList of 25 set curPageCount to 5 and count to 25.
        if (Objects.nonNull(req.getPageDto())) {
            req.getPageDto().setCurPageCount(CollectionUtils.size(mobiles));
            Integer size = whiteListMapper.countList(req);
            req.getPageDto().setCount(size);
        }
        return mobiles;
    }

    @Override
    public boolean containsMobile(Long bizId, String mobile) {
        // A blank mobile returns false without a database query, and a null count is also treated
        // as absent.
        if (StringUtils.isBlank(mobile)) {
            return false;
        }
        Integer count = whiteListMapper.countMobile(bizId, mobile);
        return Objects.nonNull(count) && count > 0;
    }
}
