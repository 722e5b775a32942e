/*
 * Holds one ObjectMapper, configured once at class load to skip JSON fields the target type lacks,
 * for shared reuse.
 */
package cn.mirevo.teach.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 共享的 Jackson ObjectMapper（线程安全），忽略未知字段
 */
public class JacksonUtils {

    private static final ObjectMapper INSTANCE = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }
}
