/*
 * Request body for a paged question list that can be filtered by a knowledge point number;
 * validate checks only the paging info.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class ErrorQuestionListReq {

    /**
     * 分页信息
     */
    private PageDto pageDto;

    /**
     * 知识点编号
     */
    private String knowledgeNum;


    /**
     * Fails with IllegalArgumentException only when pageDto is null; knowledgeNum may be null or
     * empty.
     */
    public void validate() {
        Preconditions.checkArgument(pageDto != null, " 分页信息不能为空");
    }
}
