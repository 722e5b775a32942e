/*
 * Stand-in for the trade system's DTO StudentInfoRespDto (a student as the login knows it).
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class StudentInfoRespDto implements Serializable {
    private Long id;
    private String mobile;
    private String usageNum;
}
