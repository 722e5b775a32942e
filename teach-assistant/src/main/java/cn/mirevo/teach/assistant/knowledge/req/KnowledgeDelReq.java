/*
 * Request body naming the knowledge point to delete.
 */
package cn.mirevo.teach.assistant.knowledge.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除知识点(连同其后代)
 */
@Data
public class KnowledgeDelReq {
    /** 知识点编号 **/
    private String num;

    /**
     * A blank num throws IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
    }
}
