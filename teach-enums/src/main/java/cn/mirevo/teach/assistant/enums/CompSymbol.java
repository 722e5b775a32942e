/*
 * Pairs each comparison operator string, such as ">=" for GREATER_THEN_EQUAL, with a display
 * description, and offers no reverse lookup from symbol to constant.
 */
package cn.mirevo.teach.assistant.enums;

public enum CompSymbol {

    GREATER_THEN(">", "大于"),
    GREATER_THEN_EQUAL(">=", "大于等于"),
    LESS_THEN("<", "小于"),
    LESS_THEN_EQUAL("<=", "小于等于"),
    ;
    /**
     * 比较符号
     */
    private final String symbol;
    /**
     * 描述信息
     */
    private final String desc;

    public String getSymbol() {
        return symbol;
    }

    public String getDesc() {
        return desc;
    }

    CompSymbol(String symbol, String desc) {
        this.symbol = symbol;
        this.desc = desc;
    }
}
