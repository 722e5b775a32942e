package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.WhiteListQuery;
import cn.mirevo.teach.assistant.dao.entity.WhiteList;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for ta_white_list rows.
 */
public interface WhiteListMapper extends BaseMapper<WhiteList> {

    void batchInsert(@Param("list") Collection<WhiteList> list);

    /**
     * Soft delete of a biz's rows with these mobiles, recording the operator.
     */
    void deleteByMobiles(@Param("bizId") Long bizId, @Param("mobiles") Collection<String> mobiles,
                         @Param("operatorId") Long operatorId);

    /**
     * Mobiles of a biz, filtered by mobileQuery and paged by pageDto.
     */
    List<String> queryList(@Param("query") WhiteListQuery query);

    /**
     * Count counterpart of queryList, without paging.
     */
    Integer countList(@Param("query") WhiteListQuery query);

    /**
     * Live rows of a biz with this mobile.
     */
    Integer countMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile);
}
