/*
 * Stand-in for the trade system's DTO StuInfoDto (a student).
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class StuInfoDto implements Serializable {
    private Long id;
    private String name;
    /** 学号 */
    private String num;
    private String mobile;
    private String unionId;
}
