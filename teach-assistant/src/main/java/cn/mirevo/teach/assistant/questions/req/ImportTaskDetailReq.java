/*
 * Validates a query for an import task's details: the task number and a similarity threshold are
 * required, and paging is optional.
 */
package cn.mirevo.teach.assistant.questions.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ImportTaskDetailReq {

    private String taskNum;
    private Double minSimilarity;
    private Integer haveDeal;
    private PageDto pageDto;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "taskNum is null or empty");
        // Zero is accepted and there is no upper bound; a negative value fails this same check.
        Preconditions.checkArgument(Objects.nonNull(minSimilarity) && minSimilarity >= 0, "minSimilarity is null");
    }
}
