/*
 * Enumerates question-bank operations, from changing difficulty or questions to deleting exams,
 * coded 1 to 5, and getByType turns a code back into its constant through a map built when the
 * class loads.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>
 *  题库操作类型
 * </p>
 */
public enum OpType {
    MOD_DIFFICULTY(1, "改难度系数"),
    MOD_QUESTIONS(2, "改题目"),
    DEL_QUESTIONS(3, "删除题目"),
    MOD_EXAM(4, "改试卷"),
    DEL_EXAM(5, "删除试卷"),
    ;

    private final Integer type;
    private final String desc;

    private final static Map<Integer, OpType> MAP ;

    static {
        MAP = Arrays.stream(values()).collect(Collectors.toMap(OpType::getType, a->a));
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    OpType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Codes outside 1 to 5 return null.
     */
    public  static OpType getByType(Integer type){
        return MAP.get(type);
    }
}
