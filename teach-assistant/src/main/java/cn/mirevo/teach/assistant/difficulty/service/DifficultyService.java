/*
 * Declares the difficulty-setting operations: reading and saving a business's thresholds, and
 * converting between a numeric value and a difficulty label or its numeric range. Every operation
 * except query and mod takes the business id explicitly; those two use the logged-in user's
 * business.
 */
package cn.mirevo.teach.assistant.difficulty.service;

import cn.mirevo.teach.assistant.dao.entity.DifficultyDegree;
import cn.mirevo.teach.assistant.difficulty.dto.RangeDto;
import cn.mirevo.teach.assistant.difficulty.req.DifficultyModReq;
import cn.mirevo.teach.assistant.difficulty.rsp.DifficultyQueryRsp;

import java.math.BigDecimal;
import java.util.List;

public interface DifficultyService {
    DifficultyQueryRsp query();

    void mod(DifficultyModReq req);

    /**
     * 数字转换难度描述
     */
    String numberToString(Long bizId, BigDecimal number);

    /**
     * 难度描述转换数字区间
     */
    RangeDto StringToNumber(Long bizId, String word);

    /**
     * 数字区间列表
     */
    List<RangeDto> listRange(Long bizId);

    /**
     * 最新的最小答题数
     */
    Integer getLatestAnswerCount(Long bizId);

    /**
     * 获取难度系数
     */
    DifficultyDegree getDifficultyDegree(Long bizId);
}
