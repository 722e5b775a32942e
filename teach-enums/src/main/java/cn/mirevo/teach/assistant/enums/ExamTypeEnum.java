/*
 * Distinguishes the ARTIFICICAL (0) and INTELLIGENT (1) ways of assembling a paper, and get
 * resolves a stored code through a cache filled once at class load.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 组卷方式，0：人工组卷，1：智能组卷
 */
public enum ExamTypeEnum implements EnumService{
    //0：人工组卷，1：智能组卷
    ARTIFICICAL(0, "人工组卷"),
    INTELLIGENT(1, "智能组卷");
    private final int value;
    private final String desc;

    ExamTypeEnum(int value, String desc){
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }
    private static final Map<Integer, ExamTypeEnum> cache = new HashMap<>();

    static {
        for (ExamTypeEnum item : ExamTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any code other than 0 or 1, and a constant reusing an earlier code would
     * overwrite that entry in the cache.
     */
    public static ExamTypeEnum get(int value) {
        return cache.get(value);
    }
}
