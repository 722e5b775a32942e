/*
 * Request keyed by num, carrying knowledge numbers and paging, where validate() rejects only a
 * blank num, so knowledgeNums may be null or empty.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ClassKnowledgeReq {
    private String num;
    private List<String> knowledgeNums;
    private PageDto pageDto;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(this.num), "num不能为空");
    }
}
