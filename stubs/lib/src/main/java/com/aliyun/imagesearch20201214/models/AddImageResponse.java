/*
 * Stand-in for the Aliyun image search SDK's answer to adding a picture.
 */
package com.aliyun.imagesearch20201214.models;

public class AddImageResponse {
    public Integer statusCode;

    public Integer getStatusCode() {
        return statusCode;
    }
}
