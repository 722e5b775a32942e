/*
 * Stand-in for the Aliyun image search SDK's request to add a picture with its content as a
 * stream.
 */
package com.aliyun.imagesearch20201214.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;

public class AddImageAdvanceRequest {
    public String instanceName;
    public String productId;
    public String picName;
    public Boolean crop;
    public Integer categoryId;
    public Integer intAttr;
    public String strAttr;
    public String strAttr2;
    @JsonIgnore
    public InputStream picContentObject;

    public AddImageAdvanceRequest setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public AddImageAdvanceRequest setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public AddImageAdvanceRequest setPicName(String picName) {
        this.picName = picName;
        return this;
    }

    public AddImageAdvanceRequest setCrop(Boolean crop) {
        this.crop = crop;
        return this;
    }

    public AddImageAdvanceRequest setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public AddImageAdvanceRequest setIntAttr(Integer intAttr) {
        this.intAttr = intAttr;
        return this;
    }

    public AddImageAdvanceRequest setStrAttr(String strAttr) {
        this.strAttr = strAttr;
        return this;
    }

    public AddImageAdvanceRequest setStrAttr2(String strAttr2) {
        this.strAttr2 = strAttr2;
        return this;
    }

    public AddImageAdvanceRequest setPicContentObject(InputStream picContentObject) {
        this.picContentObject = picContentObject;
        return this;
    }
}
