/*
 * Stand-in for the Aliyun image search SDK's request to search by a picture given as a stream.
 */
package com.aliyun.imagesearch20201214.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;

public class SearchImageByPicAdvanceRequest {
    public String instanceName;
    public Integer categoryId;
    public Boolean crop;
    /** page size */
    public Integer num;
    /** offset of the first match returned */
    public Integer start;
    /** e.g. int_attr=1 AND str_attr!="a" */
    public String filter;
    @JsonIgnore
    public InputStream picContentObject;

    public SearchImageByPicAdvanceRequest setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public SearchImageByPicAdvanceRequest setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public SearchImageByPicAdvanceRequest setCrop(Boolean crop) {
        this.crop = crop;
        return this;
    }

    public SearchImageByPicAdvanceRequest setNum(Integer num) {
        this.num = num;
        return this;
    }

    public SearchImageByPicAdvanceRequest setStart(Integer start) {
        this.start = start;
        return this;
    }

    public SearchImageByPicAdvanceRequest setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public SearchImageByPicAdvanceRequest setPicContentObject(InputStream picContentObject) {
        this.picContentObject = picContentObject;
        return this;
    }
}
