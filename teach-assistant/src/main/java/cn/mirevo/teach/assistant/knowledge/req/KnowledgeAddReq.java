/*
 * Request body for adding a knowledge point.
 */
package cn.mirevo.teach.assistant.knowledge.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增知识点
 */
@Data
public class KnowledgeAddReq {
    /** 上级知识点编号, 为空时为一级知识点 **/
    private String pid;
    /** 知识点名称 **/
    private String name;

    /**
     * Only name must be non-blank; pid is not checked here.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name不能为空");
    }
}
