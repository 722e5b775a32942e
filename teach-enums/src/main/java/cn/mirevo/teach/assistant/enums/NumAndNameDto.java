/*
 * Serializable num and name pair with Lombok-generated accessors.
 */
package cn.mirevo.teach.assistant.enums;

import java.io.Serializable;

import lombok.Data;

@Data
public class NumAndNameDto implements Serializable {
    private String num;
    private String name;
}
