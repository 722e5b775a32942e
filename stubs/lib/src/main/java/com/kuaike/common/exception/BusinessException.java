package com.kuaike.common.exception;

import com.kuaike.common.errorcode.ErrorCode;

/**
 * Stand-in for the maker's common library: a business rule broken, with its error code.
 */
public class BusinessException extends RuntimeException {
    private final ErrorCode errorCode;

    public BusinessException(ErrorCode errorCode, String message) {
        super(message == null ? errorCode.getErrorMsg() : message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
