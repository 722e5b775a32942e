/*
 * Stand-in for the trade system's DTO StudentInfoReqDto (binding of a WeChat user to a student by mobile).
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class StudentInfoReqDto implements Serializable {
    private Long bizId;
    private String corpId;
    private String mobile;
    private String openId;
    private String unionId;
    /** 来源试卷用途编码 */
    private String usageNum;
}
