/*
 * Stand-in for the Aliyun OpenAPI SDK's client settings (com.aliyun.teaopenapi.models.Config). The
 * image search stand-in keeps everything in memory, so the settings are only held.
 */
package com.aliyun.teaopenapi.models;

public class Config {
    public String accessKeyId;
    public String accessKeySecret;
    public String type;
    public String regionId;
    public String endpoint;
}
