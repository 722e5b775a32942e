/*
 * Request body naming the exam usage to delete by number.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import lombok.Data;

/**
 * 删除试卷用途
 */
@Data
public class ExamUsageDelReq {

    private String num;
}
