/*
 * Business customer statuses, each pairing the integer code stored on a customer with a Chinese
 * description: 1 normal, 2 disabled, 3 expired. A static map filled once at class load turns a
 * code back into its constant.
 */
package cn.mirevo.teach.uc.enums;

import cn.mirevo.teach.assistant.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum BusinessCustomerStatusEnum implements EnumService {
    NORMAL(1, "正常"),
    FORBID(2, "禁用"),
    INVALID(3,  "过期"),
    ;

    private int id;
    private String name;

    private static final Map<Integer, BusinessCustomerStatusEnum> cache = new HashMap<>(3);

    static {
        for (BusinessCustomerStatusEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    BusinessCustomerStatusEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return name;
    }

    /**
     * Returns null for any code other than 1, 2 or 3, e.g. get(4).
     */
    public static BusinessCustomerStatusEnum get(int status) {
        return cache.get(status);
    }
}
