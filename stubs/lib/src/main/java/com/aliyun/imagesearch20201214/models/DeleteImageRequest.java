/*
 * Stand-in for the Aliyun image search SDK's request to delete the pictures of a product (all of
 * them when no picture name is given).
 */
package com.aliyun.imagesearch20201214.models;

public class DeleteImageRequest {
    public String instanceName;
    public String productId;
    public String picName;

    public DeleteImageRequest setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public DeleteImageRequest setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public DeleteImageRequest setPicName(String picName) {
        this.picName = picName;
        return this;
    }
}
