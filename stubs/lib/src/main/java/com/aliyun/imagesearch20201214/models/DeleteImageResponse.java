/*
 * Stand-in for the Aliyun image search SDK's answer to deleting pictures.
 */
package com.aliyun.imagesearch20201214.models;

public class DeleteImageResponse {
    public Integer statusCode;

    public Integer getStatusCode() {
        return statusCode;
    }
}
