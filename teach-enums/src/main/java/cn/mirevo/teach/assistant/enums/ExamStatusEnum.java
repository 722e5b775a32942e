/*
 * Tracks a submission's progress through the codes 0, 1 and 2, and a HashMap filled in the static
 * block maps each code back to its constant.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交状态，0：未扫码，1：已扫码，2：已提交
 */
public enum ExamStatusEnum implements EnumService{
    //0：未扫码，1：已扫码，2：已提交
    NO_SCAN(0, "未扫码"),
    YES_SCAN(1, "已扫码"),
    COMMIT(2, "已提交");

    private final int value;
    private final String desc;

    ExamStatusEnum(int value, String desc){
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

    private static final Map<Integer, ExamStatusEnum> cache = new HashMap<>();

    static {
        // The static block runs after every constant is created, so values() already holds each
        // status when the cache is filled.
        for (ExamStatusEnum item : ExamStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Codes with no status, such as 3, yield null.
     */
    public static ExamStatusEnum get(int value) {
        return cache.get(value);
    }
}
