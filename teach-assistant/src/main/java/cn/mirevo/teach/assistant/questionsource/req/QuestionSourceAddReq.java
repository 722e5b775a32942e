package cn.mirevo.teach.assistant.questionsource.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增题源
 */
@Data
public class QuestionSourceAddReq {
    /** 来源类型 **/
    private Integer type;
    /** 题源名称 **/
    private String name;

    /**
     * Throws IllegalArgumentException when type is null or name is null, empty or whitespace only.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(type), "type不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name不能为空");
    }
}
