/*
 * Converts objects to and from JSON through one shared ObjectMapper that ignores unknown
 * properties; null JSON text yields null.
 */
package com.kuaike.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's common library: JSON to and from objects with one shared mapper,
 * unknown properties ignored.
 */
public class JacksonUtil {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String obj2Str(Object obj) {
        try {
            return obj == null ? null : MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T str2Obj(String json, Class<T> type) throws IOException {
        return json == null ? null : MAPPER.readValue(json, type);
    }

    public static <T> T str2Obj(String json, TypeReference<T> type) throws IOException {
        return json == null ? null : MAPPER.readValue(json, type);
    }

    public static <T> List<T> str2List(String json, Class<T> type) throws IOException {
        return json == null ? null
                : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    public static Map<String, Object> toMap(Object obj) {
        return MAPPER.convertValue(obj, new TypeReference<Map<String, Object>>() { });
    }
}
