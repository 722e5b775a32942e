/*
 * Classifies questions as single-choice, material-based, or a sub-question of a material question,
 * and getByType resolves the codes 1 to 3 through a static map.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum QuestionType {
    SINGLE(1, "单选题"),
    MATERIAL(2, "材料题"),
    MATERIAL_SINGLE(3, "材料题小题"),
    ;

    private final Integer type;
    private final String desc;

    /**
     * This initializer runs after the enum constants exist, so values() is complete when the map
     * is built.
     */
    static Map<Integer, QuestionType> MAP = Arrays.stream(values()).
            collect(Collectors.toMap(QuestionType::getType, Function.identity()));

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    QuestionType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public  static QuestionType getByType(Integer type){
        return MAP.get(type);
    }
}
