package com.kuaike.common.utils;

/**
 * Stand-in for the maker's common library: an object as JSON text, for logs.
 */
public class JsonUtil {
    public static String toStr(Object obj) {
        return JacksonUtil.obj2Str(obj);
    }
}
