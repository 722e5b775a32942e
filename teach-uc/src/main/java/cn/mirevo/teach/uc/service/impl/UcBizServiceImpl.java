/*
 * Reads a business customer's status and, as a side effect of the read, stores the expired status
 * for a customer past its expiry date. It also lists all business ids straight from the mapper.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.uc.enums.BusinessCustomerStatusEnum;
import cn.mirevo.teach.uc.service.UcBizService;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class UcBizServiceImpl implements UcBizService {
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Override
    public Integer getBusinessCustomerStatus(Long bizId) {
        log.info("getBusinessCustomerStatus,bizId:{}", bizId);
        // Stays null when no customer has this id.
        Integer bizStatus = null;
        BusinessCustomer businessCustomer = businessCustomerMapper.selectById(bizId);
        if (Objects.nonNull(businessCustomer)) {
            bizStatus = businessCustomer.getStatus();
            //如果商户过期，直接更新状态
            if (businessCustomer.getExpiryDate().before(new Date())) {
                // Once the expiry date has passed, status 3 is written by business number and
                // returned, whatever the stored status was. A disabled customer (2) past expiry is
                // therefore also stored and reported as 3, and the update runs again on every
                // later call.
                businessCustomerMapper.updateBusinessCustomerStatus(Collections.singletonList(businessCustomer.getNum()), BusinessCustomerStatusEnum.INVALID.getValue());
                bizStatus = BusinessCustomerStatusEnum.INVALID.getValue();
                log.info("商户已到期, bizId:{}", bizId);
            }
        }
        return bizStatus;
    }

    @Override
    public Set<Long> queryAllBizIds() {
        return businessCustomerMapper.queryAllBizIds();
    }
}
