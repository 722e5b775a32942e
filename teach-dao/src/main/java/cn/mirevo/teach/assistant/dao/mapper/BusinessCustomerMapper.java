/*
 * MyBatis-Plus mapper for business customer rows. It offers a filtered list and count driven by a
 * BizQueryParams object, single-row lookups by id, number or business-customer id, bulk status
 * updates by number, and business-id listings.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.BizQueryParams;
import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface BusinessCustomerMapper extends BaseMapper<BusinessCustomer> {
	
	/**
	 * Takes the same BizQueryParams object as selectCountByQueryParams, so a caller can fetch rows
	 * and a total with one set of filters.
	 */
	List<BusinessCustomer> selectByQueryParams(BizQueryParams queryParams);
	
	Integer selectCountByQueryParams(BizQueryParams queryParams);
	
	BusinessCustomer queryByBusinessCustomerId(@Param("businessCustomerId")Long businessCustomerId);
	
	/**
	 * Every number in nums receives the same status. Because status is a primitive int, it can
	 * never be null.
	 */
	void updateBusinessCustomerStatus(@Param("nums") Collection<String> nums, @Param("status") int status);
	
	/**
	 * A Set return collects the ids into a set, so any duplicate ids in the result appear once.
	 */
	Set<Long> queryAllBizIds();
	
	BusinessCustomer queryByNum(@Param("num") String num);
	
	List<Long> getAllNormalBizIds();
	
	BusinessCustomer queryById(@Param("id") Long id);
}
