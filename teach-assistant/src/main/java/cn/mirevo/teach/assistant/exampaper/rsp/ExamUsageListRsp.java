/*
 * Self-nested node of the exam usage tree; pid links a node to its parent's id and children holds
 * its subnodes.
 */
package cn.mirevo.teach.assistant.exampaper.rsp;

import lombok.Data;

import java.util.List;

/**
 * 试卷用途树的节点
 */
@Data
public class ExamUsageListRsp {
    private Long id;
    private String num;
    private String name;
    private Integer seq;
    private Long pid;
    /**
     * 本节点及其子节点下的试卷数, 未统计时为0
     */
    private int examCount;
    private List<ExamUsageListRsp> children;
}
