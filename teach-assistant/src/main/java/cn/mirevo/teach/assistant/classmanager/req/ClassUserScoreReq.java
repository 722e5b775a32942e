/*
 * Paged request for student scores, keyed by num, with a free-text query and exam-status filters;
 * validate() throws IllegalArgumentException when num is null, empty or whitespace-only.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ClassUserScoreReq {
    
    
    private String num;

    private String query;
    
    
    List<Integer> examStatuses;
    
    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
    }
}
