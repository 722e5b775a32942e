/*
 * Request body with both a single question number and a list of numbers; no check here ties the
 * two together or requires either one.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import java.util.List;

import lombok.Data;

@Data
public class ErrorBookDelReq {

    /**
     * 题目编号
     */
    private String questionNum;

    /**
     * 题目编号集合
     */
    private List<String> questionNums;

}
