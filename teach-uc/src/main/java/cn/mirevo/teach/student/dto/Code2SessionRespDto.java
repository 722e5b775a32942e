/*
 * Jackson binding of the jscode2session reply. Snake-case JSON names map onto camel-case fields,
 * and unknown properties are ignored, so extra keys in the reply do not break parsing.
 */
package cn.mirevo.teach.student.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 微信小程序 jscode2session 接口的返回，errcode 不为空时表示失败
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Code2SessionRespDto {

    /**
     * The JSON key openid is bound to openId.
     */
    @JsonProperty("openid")
    private String openId;

    @JsonProperty("unionid")
    private String unionId;

    /**
     * The error code is kept as a String, so a numeric JSON value is bound as text.
     */
    @JsonProperty("errcode")
    private String errcode;
}
