/*
 * Request body that carries only the paging parameters for listing answer error records.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class AnswerErrorRecordReq {

    /**
     * 分页参数
     */
    private PageDto pageDto;
}
