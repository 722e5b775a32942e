/*
 * Request body that holds one question number, exposed through Lombok-generated accessors.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

@Data
public class CollectDelReq {
    /**
     * 题目编号
     */
    private String questionNum;
}
