package cn.mirevo.teach.assistant.questionsource.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 题源列表查询, 各条件均可为空
 */
@Data
public class QuestionSourceListReq {
    /** 来源类型 **/
    private Integer type;
    /** 题源名称 **/
    private String name;
    /** 1启用 0禁用 **/
    private Integer enabled;

    /**
     * Paging settings for the list query, kept apart from the filter conditions above.
     */
    private PageDto pageDto;
}
