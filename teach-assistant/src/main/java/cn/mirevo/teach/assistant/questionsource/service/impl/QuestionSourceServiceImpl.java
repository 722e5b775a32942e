/*
 * Manages question-source records for the current user's bizId, which LoginUtils supplies on every
 * call, and stores them through QuestionSourceMapper. list fetches one page of rows, writes the
 * totals onto the request's page object and maps each row to a list item. add and mod reject a
 * name and type pair the tenant already has. mod and enable load a row by its num and treat a row
 * of another tenant as missing before they update it. queryIdByNum looks up by num with no tenant
 * check.
 */
package cn.mirevo.teach.assistant.questionsource.service.impl;

import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceAddReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceEnableReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceListReq;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceModReq;
import cn.mirevo.teach.assistant.questionsource.rsp.QuestionSourceListItem;
import cn.mirevo.teach.assistant.questionsource.service.QuestionSourceService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LocalDateTimeUtils;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 题源Service
 *
 */
@Service
public class QuestionSourceServiceImpl implements QuestionSourceService {

    private static final Logger log = LoggerFactory.getLogger(QuestionSourceServiceImpl.class);

    @Autowired
    private QuestionSourceMapper questionSourceMapper;
    @Autowired
    private IdGen idGen;

    /**
     * 列表查询
     *
     * @param req query condition
     * @return result
     */
    @Override
    public List<QuestionSourceListItem> list(QuestionSourceListReq req) {
        // The query and the count both filter on this bizId, so users only see their own tenant's
        // sources.
        Long bizId = LoginUtils.getCurrentUser().getBizId();
        // 根据查询条件查询数据
        List<QuestionSource> list = questionSourceMapper.queryByTypeAndName(bizId, req.getType(),
                req.getName(), req.getEnabled(), req.getPageDto());
        // An empty page returns before the count query, so pageDto keeps no count or curPageCount
        // in that case.
        if (CollectionUtils.isEmpty(list)) {
            log.info("根据请求参数req:{}未查询到题源", req);
            return Collections.emptyList();
        }

        // 获取总行数
        Integer count = questionSourceMapper.getCountByTypeAndName(bizId, req.getType(),
                req.getName(), req.getEnabled());
        // The count is queried even when pageDto is null, but it is only stored when there is a
        // page object to carry it back to the caller.
        if (Objects.nonNull(req.getPageDto())) {
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(list.size());
        }

        // 遍历构造结果集
        List<QuestionSourceListItem> rsp = new ArrayList<>();
        // creatorName comes from the createName that add stored, not from a fresh user lookup.
        for (QuestionSource questionSource : list) {
            QuestionSourceListItem item = new QuestionSourceListItem();
            item.setType(questionSource.getSourceType());
            item.setName(questionSource.getSourceName());
            item.setNum(questionSource.getNum());
            item.setCreatorName(questionSource.getCreateName());
            item.setEnabled(questionSource.getEnabled());
            item.setCreateTime(LocalDateTimeUtils.convertDate(questionSource.getCreateTime()));
            rsp.add(item);
        }
        return rsp;
    }

    /**
     * 添加
     *
     * @param req question source add req
     */
    @Override
    public void add(QuestionSourceAddReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add question source,req:{},operatorId:{}", req, userInfo.getId());
        // 1.参数检查
        req.validate();
        // 2.唯一性检查
        QuestionSource exist = questionSourceMapper.queryByParam(userInfo.getBizId(), req.getName(), req.getType());
        // Uniqueness is per tenant on the pair of name and type: the same name with a different
        // type is allowed.
        if (exist != null) {
            log.info("add question source: 题源已存在, req:{}", req);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "题源已存在");
        }
        // 3.数据插入
        QuestionSource questionSource = new QuestionSource();
        // This generated num is the public key that mod, enable and queryIdByNum use to find the
        // row.
        questionSource.setNum(idGen.getNum());
        questionSource.setBizId(userInfo.getBizId());
        questionSource.setSourceType(req.getType());
        questionSource.setSourceName(req.getName());
        // New sources always start enabled; only enable() changes this flag.
        questionSource.setEnabled(1);
        questionSource.setCreateName(userInfo.getChineseName());
        questionSource.setCreateBy(userInfo.getId());
        questionSource.setUpdateBy(userInfo.getId());
        questionSource.setCreateTime(LocalDateTime.now());
        questionSource.setUpdateTime(LocalDateTime.now());
        int row = questionSourceMapper.insert(questionSource);
        log.info("add question source success {} {}", row, req);
    }

    /**
     * 修改
     *
     * @param req question source mod req
     */
    @Override
    public void mod(QuestionSourceModReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("mod question source {} userId:{}, bizId:{}", req, userId, bizId);
        // 1.参数检查
        req.validate();
        // 2.检查是否本地已经存在本条记录
        QuestionSource exist = questionSourceMapper.queryByNum(req.getNum());
        // A row that belongs to another bizId fails with the same error as a missing row, so the
        // caller cannot tell that it exists.
        if (exist == null || !Objects.equals(exist.getBizId(), bizId)) {
            log.warn("编辑题源失败，根据num无法找到记录, bizId:{},  num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据num无法找到记录");
        }

        // 3.检查是否编辑题源与本地一致
        if (Objects.equals(exist.getSourceName(), req.getName())
                && Objects.equals(exist.getSourceType(), req.getType())) {
            // This early return is needed, not just an optimisation: if name and type are
            // unchanged, the queryByParam check below would find this row itself and throw "题源重复".
            // Returning here also leaves updateBy and updateTime untouched.
            log.info("编辑题源与本地重复，不需要处理, bizId:{}, num:{}", bizId, req.getNum());
            return;
        }
        // 4.检查题源是否重复
        QuestionSource targetSource = questionSourceMapper.queryByParam(bizId, req.getName(), req.getType());
        // Past the check above, at least one of name or type differs from the stored row, so any
        // match here is a different source, for example another row that already has the new name
        // under the same type.
        if (targetSource != null) {
            log.info("编辑题源失败，题源重复, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "题源重复");
        }
        exist.setSourceType(req.getType());
        exist.setSourceName(req.getName());
        exist.setUpdateBy(userId);
        exist.setUpdateTime(LocalDateTime.now());
        // The whole entity loaded above is written back, with only the type, name and audit fields
        // changed.
        questionSourceMapper.updateById(exist);
    }

    /**
     * 禁用/启用
     *
     * @param req question source enable req
     */
    @Override
    public void enable(QuestionSourceEnableReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("enable question source {} userId:{}, bizId:{}", req, userId, bizId);
        // 1.参数检查
        req.validate();
        // 2.检查是否本地已经存在本条记录
        QuestionSource exist = questionSourceMapper.queryByNum(req.getNum());
        if (exist == null || !Objects.equals(exist.getBizId(), bizId)) {
            log.warn("禁用启用失败，根据num无法找到记录, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据num无法找到记录");
        }

        // 3.更新此条记录状态
        exist.setEnabled(req.getEnabled());
        // The enabled value from the request is stored as is, with no comparison to the current
        // state, so repeating a call still updates updateBy and updateTime.
        exist.setUpdateBy(userId);
        exist.setUpdateTime(LocalDateTime.now());
        questionSourceMapper.updateById(exist);
    }

    /**
     * Unlike mod and enable, this lookup does not check bizId, and it returns null when no row has
     * this num, so callers must handle null.
     */
    @Override
    public Long queryIdByNum(String num) {
        QuestionSource questionSource = questionSourceMapper.queryByNum(num);
        return Objects.nonNull(questionSource) ? questionSource.getId() : null;
    }

}
