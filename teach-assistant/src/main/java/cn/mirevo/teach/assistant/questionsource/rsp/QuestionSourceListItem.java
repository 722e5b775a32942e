package cn.mirevo.teach.assistant.questionsource.rsp;

import java.util.Date;

import lombok.Data;

/**
 * 题源列表项
 */
@Data
public class QuestionSourceListItem {
    /** 题源编号 **/
    private String num;
    /** 来源类型 **/
    private Integer type;
    /** 题源名称 **/
    private String name;
    /** 创建人 **/
    private String creatorName;
    /** 1启用 0禁用 **/
    private Integer enabled;
    /**
     * Creation time of the question source, returned alongside the creator name.
     */
    private Date createTime;
}
