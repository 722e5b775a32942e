package com.kuaike.common.utils.lang;

import org.springframework.beans.BeanUtils;

/**
 * Stand-in for the maker's common library: a new bean of the target type with the properties
 * that both types share copied over.
 */
public class BeanUtil {
    public static <T> T convert(Object source, Class<T> type) {
        if (source == null) {
            return null;
        }
        T target = BeanUtils.instantiateClass(type);
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
