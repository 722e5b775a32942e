/*
 * Per-knowledge-point statistics for a class, with the same fields as the Excel export row plus
 * the identifier num.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import lombok.Data;

@Data
public class ClassKnowledgeResp {
    /**
     * 知识点编号
     */
    private String num;
    /**
     * 知识点名称
     */
    private String name;
    /**
     * 试题数量
     */
    private Integer questionCount;
    /**
     * 试题总答错人数
     */
    private Integer wrongCount;
    /**
     * 试题总错误率
     */
    private String wrongRate;
}
