/*
 * Stand-in for the Aliyun image search SDK's answer to a search by picture.
 */
package com.aliyun.imagesearch20201214.models;

public class SearchImageByPicResponse {
    public Integer statusCode;
    public SearchImageByPicResponseBody body;

    public Integer getStatusCode() {
        return statusCode;
    }

    public SearchImageByPicResponseBody getBody() {
        return body;
    }
}
