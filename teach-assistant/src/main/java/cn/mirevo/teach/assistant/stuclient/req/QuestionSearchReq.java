/*
 * Request body with search text for question descriptions and paging info; neither field is
 * checked here.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class QuestionSearchReq {

    /**
     * 检索内容
     */
    private String descriptionQuery;

    /**
     * 分页信息
     */
    private PageDto pageDto;

}
