/*
 * Stores difficulty thresholds per business and derives difficulty labels and numeric ranges from
 * them. Every read goes through getDifficultyDegree, which falls back to an unsaved 30/30/70
 * default when no row exists, so callers get thresholds even before any save. mod inserts or
 * updates the row for the current user's business and evicts the two cached results, listRange and
 * getLatestAnswerCount, keyed by that business id. The other readers hit the mapper on every call
 * and so see a change at once.
 */
package cn.mirevo.teach.assistant.difficulty.service.impl;

import cn.mirevo.teach.assistant.dao.entity.DifficultyDegree;
import cn.mirevo.teach.assistant.dao.mapper.DifficultyDegreeMapper;
import cn.mirevo.teach.assistant.difficulty.dto.RangeDto;
import cn.mirevo.teach.assistant.difficulty.req.DifficultyModReq;
import cn.mirevo.teach.assistant.difficulty.rsp.DifficultyQueryRsp;
import cn.mirevo.teach.assistant.difficulty.service.DifficultyService;
import cn.mirevo.teach.assistant.enums.CompSymbol;
import cn.mirevo.teach.assistant.enums.DifficultyType;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

@Service
public class DifficultyServiceImpl implements DifficultyService {
    private static final Logger log = LoggerFactory.getLogger(DifficultyServiceImpl.class);

    @Autowired
    private DifficultyDegreeMapper difficultyDegreeMapper;

    @Autowired
    private IdGen idGen;

    /**
     * Uses the current login's business id; when no row is saved, the response carries the
     * defaults 30, 30 and 70.
     */
    @Override
    public DifficultyQueryRsp query() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        DifficultyDegree difficultyDegree = getDifficultyDegree(userInfo.getBizId());
        log.info("query difficultyDegree: {}", difficultyDegree);
        return new DifficultyQueryRsp(difficultyDegree.getLeastAnswerCount(),
                difficultyDegree.getMinRightCount(), difficultyDegree.getMaxRightCount());
    }

    /**
     * Both evictions key on the current user's business id, matching the bizId key that listRange
     * and getLatestAnswerCount cache under, so a save drops that business's cached entries. With
     * Spring's default timing the eviction runs only after the method returns normally, so a save
     * that throws leaves the cache untouched.
     */
    @Caching(evict = {
            @CacheEvict(value = "listRange",
                    key = "T(cn.mirevo.teach.common.utils.LoginUtils).getCurrentUser().getBizId()",
                    condition="T(cn.mirevo.teach.common.utils.LoginUtils).getCurrentUser().getBizId() != null"),
            @CacheEvict(value = "getLatestAnswerCount",
                    key = "T(cn.mirevo.teach.common.utils.LoginUtils).getCurrentUser().getBizId()",
                    condition="T(cn.mirevo.teach.common.utils.LoginUtils).getCurrentUser().getBizId() != null"),
    })
    @Override
    public void mod(DifficultyModReq req) {
        log.info("修改难度系数设置 {}", req);
        // Validation runs before any lookup, so a rejected request touches neither the table nor
        // the cache.
        req.validate();

        Long bizId = LoginUtils.getCurrentUser().getBizId();
        DifficultyDegree difficultyDegree = getDifficultyDegree(bizId);
        // A null id means getDifficultyDegree returned its unsaved default, so a new row is built
        // and inserted instead of updated.
        if (difficultyDegree.getId() == null) {
            difficultyDegree = new DifficultyDegree();
            difficultyDegree.setNum(idGen.getNum());
            difficultyDegree.setBizId(bizId);
            difficultyDegree.setLeastAnswerCount(req.getAnswerCount());
            difficultyDegree.setMinRightCount(req.getMinRightCount());
            difficultyDegree.setMaxRightCount(req.getMaxRightCount());
            difficultyDegree.setIsDeleted(0);
            difficultyDegree.setCreateBy(LoginUtils.getCurrentUserId());
            difficultyDegree.setUpdateBy(LoginUtils.getCurrentUserId());
            difficultyDegree.setCreateTime(LocalDateTime.now());
            difficultyDegree.setUpdateTime(LocalDateTime.now());
            difficultyDegreeMapper.insert(difficultyDegree);
        } else {
            // An existing row is updated by its id with the three counts from the request, and the
            // current user is passed as the updater.
            difficultyDegreeMapper.updateDegree(difficultyDegree.getId(),
                    req.getAnswerCount(), req.getMinRightCount(), req.getMaxRightCount(), LoginUtils.getCurrentUserId());
        }
    }

    @Override
    public String numberToString(Long bizId, BigDecimal number) {
        DifficultyDegree difficultyDegree = getDifficultyDegree(bizId);
        // Values below minRightCount are hard, values above maxRightCount are easy, and both
        // bounds themselves count as medium. With the defaults 30 and 70: 29.9 gives hard, 30 and
        // 70 give medium, and 70.1 gives easy.
        if (number.compareTo(new BigDecimal(difficultyDegree.getMinRightCount())) < 0) {
            return DifficultyType.HARD.getDesc();
        } else if (number.compareTo(new BigDecimal(difficultyDegree.getMaxRightCount())) > 0) {
            return DifficultyType.EASY.getDesc();
        } else {
            return DifficultyType.MEDIUM.getDesc();
        }
    }

    /**
     * Returns the range for a label using the same bounds as listRange and numberToString. A word
     * matching none of the three descriptions yields null.
     */
    @Override
    public RangeDto StringToNumber(Long bizId, String word) {
        DifficultyDegree difficultyDegree = getDifficultyDegree(bizId);
        if (DifficultyType.EASY.getDesc().equals(word)) {
            return new RangeDto(DifficultyType.EASY.getValue(),
                    BigDecimal.valueOf(difficultyDegree.getMaxRightCount()), CompSymbol.GREATER_THEN,
                    BigDecimal.valueOf(100L), CompSymbol.LESS_THEN_EQUAL);
        } else if (DifficultyType.MEDIUM.getDesc().equals(word)) {
            return new RangeDto(DifficultyType.MEDIUM.getValue(),
                    BigDecimal.valueOf(difficultyDegree.getMinRightCount()), CompSymbol.GREATER_THEN_EQUAL,
                    BigDecimal.valueOf(difficultyDegree.getMaxRightCount()), CompSymbol.LESS_THEN_EQUAL);
        } else if (DifficultyType.HARD.getDesc().equals(word)) {
            return new RangeDto(DifficultyType.HARD.getValue(),
                    BigDecimal.valueOf(0), CompSymbol.GREATER_THEN_EQUAL,
                    BigDecimal.valueOf(difficultyDegree.getMinRightCount()), CompSymbol.LESS_THEN);
        } else {
            return null;
        }
    }

    /**
     * Builds three ranges in the order hard, medium, easy: [0, min), [min, max] and (max, 100].
     * When min is not above max, these cover 0 to 100 with no gap or overlap; with the defaults
     * they are [0,30), [30,70] and (70,100]. The list is cached per bizId and cleared by mod.
     */
    @Cacheable(value = "listRange", key = "#bizId")
    @Override
    public List<RangeDto> listRange(Long bizId) {
        List<RangeDto> rangeDtoList = new ArrayList<>();
        DifficultyDegree difficultyDegree = getDifficultyDegree(bizId);
        rangeDtoList.add(new RangeDto(DifficultyType.HARD.getValue(),
                BigDecimal.valueOf(0), CompSymbol.GREATER_THEN_EQUAL,
                BigDecimal.valueOf(difficultyDegree.getMinRightCount()), CompSymbol.LESS_THEN));
        rangeDtoList.add(new RangeDto(DifficultyType.MEDIUM.getValue(),
                BigDecimal.valueOf(difficultyDegree.getMinRightCount()), CompSymbol.GREATER_THEN_EQUAL,
                BigDecimal.valueOf(difficultyDegree.getMaxRightCount()), CompSymbol.LESS_THEN_EQUAL));
        rangeDtoList.add(new RangeDto(DifficultyType.EASY.getValue(),
                BigDecimal.valueOf(difficultyDegree.getMaxRightCount()), CompSymbol.GREATER_THEN,
                BigDecimal.valueOf(100L), CompSymbol.LESS_THEN_EQUAL));
        return rangeDtoList;
    }

    /**
     * Cached per bizId until mod evicts the entry; when no row exists, the cached value is the
     * default 30.
     */
    @Cacheable(value = "getLatestAnswerCount", key = "#bizId")
    @Override
    public Integer getLatestAnswerCount(Long bizId) {
        return getDifficultyDegree(bizId).getLeastAnswerCount();
    }

    /**
     * Returns the mapper row as is. When there is none, it returns a fresh entity with only the
     * three counts set (30, 30, 70) and its id left null, which mod relies on to choose an insert.
     */
    @Override
    public DifficultyDegree getDifficultyDegree(Long bizId) {
        DifficultyDegree difficultyDegree = difficultyDegreeMapper.queryByBizId(bizId);
        if (difficultyDegree == null) {
            difficultyDegree = new DifficultyDegree();
            difficultyDegree.setLeastAnswerCount(30);
            difficultyDegree.setMinRightCount(30);
            difficultyDegree.setMaxRightCount(70);
        }
        return difficultyDegree;
    }

}
