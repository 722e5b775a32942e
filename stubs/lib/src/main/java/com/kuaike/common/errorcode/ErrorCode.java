package com.kuaike.common.errorcode;

/**
 * Stand-in for the maker's common library: an error code with its default message.
 */
public interface ErrorCode {
    int getErrorCode();

    String getErrorMsg();
}
