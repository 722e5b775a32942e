/*
 * Holds three difficulty levels, coded 1 to 3, each with a description, and supports reverse
 * lookup by either field through two maps built once at class load.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum DifficultyType {

    EASY(1, "易"),
    MEDIUM(2, "中"),
    HARD(3, "难")
    ;

    private final Integer value;
    private final String desc;

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    DifficultyType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private final static Map<String, DifficultyType> STR_MAP;
    private final static Map<Integer, DifficultyType> INT_MAP;

    static{

        // Collectors.toMap throws on a duplicate key, so two constants sharing a description or a
        // value would make class initialization fail.
        STR_MAP = Arrays.stream(values()).collect(Collectors.toMap(DifficultyType::getDesc, a->a));
        INT_MAP = Arrays.stream(values()).collect(Collectors.toMap(DifficultyType::getValue, a->a));
    }

    /**
     * Matches the exact description string, so getByDesc(HARD.getDesc()) returns HARD and any
     * other text returns null.
     */
    public static DifficultyType getByDesc(String desc){

        return STR_MAP.get(desc);
    }

    public static DifficultyType getByValue(Integer value){
        return INT_MAP.get(value);
    }
}
