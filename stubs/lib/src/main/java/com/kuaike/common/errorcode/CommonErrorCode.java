package com.kuaike.common.errorcode;

/**
 * Stand-in for the maker's common library: the error codes the project names.
 */
public enum CommonErrorCode implements ErrorCode {
    SYSTEM_ERROR(500, "系统错误"),
    PARAM_ERROR(400, "参数错误"),
    NO_LOGIN(401, "未登录"),
    BUSINESS_ERROR(600, "业务错误");

    private final int errorCode;
    private final String errorMsg;

    CommonErrorCode(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }
}
