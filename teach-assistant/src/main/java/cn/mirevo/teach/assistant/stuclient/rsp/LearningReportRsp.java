package cn.mirevo.teach.assistant.stuclient.rsp;

import cn.mirevo.teach.assistant.stuclient.dto.KnowledgeAccuracy;

import lombok.Data;

/**
 * 学情报告
 *
 */
@Data
public class LearningReportRsp {

    /**
     * 做题总数
     */
    private Integer questionTotal;

    /**
     * 排名
     */
    private Integer rank;

    /**
     * 每个类型的正确率
     */
    private KnowledgeAccuracy accuracy;
}
