/*
 * Lists how an import treats a question whose name already exists, with -1 marking one not yet
 * dealt with, and getByType resolves a stored code through a map built at class load.
 */
package cn.mirevo.teach.assistant.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 题库导入时，同名题目处理方式
 *
 */
public enum ImportQuestionOpType {
    /**
     * -1：未处理，0：忽略， 1：新增，2:覆盖
     */
    UNDEAL(-1, "未处理"),
    IGNORE(0, "忽略"),
    ADD(1, "新增"),
    UPDATE(2, "覆盖"),
    ;

    private Integer type;
    private String desc;

    private final static Map<Integer, ImportQuestionOpType> MAP;

    static {
        // Function.identity() maps each constant to itself, and a duplicate type would make toMap
        // throw during class initialization.
        MAP = Arrays.stream(values()).collect(Collectors.toMap(ImportQuestionOpType::getType, Function.identity()));
    }

    ImportQuestionOpType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static ImportQuestionOpType getByType(Integer type) {
        return MAP.get(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
