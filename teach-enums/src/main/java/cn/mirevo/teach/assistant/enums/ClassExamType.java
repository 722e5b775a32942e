/*
 * Maps the integer codes 1 and 2 to kinds of class exam through EnumService, and a static cache
 * built once at class load lets get turn a stored code back into its constant.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.HashMap;
import java.util.Map;

public enum ClassExamType implements EnumService {

    HOMEWORK(1, "作业"),
    MOCK_EXAM(2, "模考"),;

    private final int value;
    private final String desc;

    ClassExamType(int value, String desc){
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

    private static final Map<Integer, ClassExamType> cache = new HashMap<>();

    static {
        for (ClassExamType item : ClassExamType.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any code with no constant, such as 0 or 3, so callers must check the
     * result.
     */
    public static ClassExamType get(int value) {
        return cache.get(value);
    }
}
