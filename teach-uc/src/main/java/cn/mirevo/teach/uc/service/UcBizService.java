/*
 * Looks up one business customer's status code and lists every business id.
 */
package cn.mirevo.teach.uc.service;

import java.util.Set;

public interface UcBizService {
    Integer getBusinessCustomerStatus(Long bizId);

    Set<Long> queryAllBizIds();
}
