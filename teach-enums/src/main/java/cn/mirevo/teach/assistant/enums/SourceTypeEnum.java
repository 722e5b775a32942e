/*
 * Records where a paper came from with the codes 0 to 2, 0 meaning unknown, and implements
 * EnumService so it shares the value and description accessors of the other coded enums.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 试卷来源：0：未知，1：真题，2：模拟题
 **/
public enum SourceTypeEnum implements EnumService{

    UNKNOW(0,"未知"),
    REAL(1, "真题"),
    SIMULATE(2, "模拟题"),
    ;

    private final int value;
    private final String desc;

    SourceTypeEnum(int value, String desc){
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

    private static final Map<Integer, SourceTypeEnum> cache = new HashMap<>();

    static {
        for (SourceTypeEnum item : SourceTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for codes outside 0 to 2 rather than UNKNOW.
     */
    public static SourceTypeEnum get(int value) {
        return cache.get(value);
    }
}
