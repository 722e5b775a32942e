package cn.mirevo.teach.assistant.questionsource.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改题源
 */
@Data
public class QuestionSourceModReq {
    /** 题源编号 **/
    private String num;
    /** 来源类型 **/
    private Integer type;
    /** 题源名称 **/
    private String name;

    /**
     * Throws IllegalArgumentException when num or name is null, empty or whitespace only, or when
     * type is null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
        Preconditions.checkArgument(Objects.nonNull(type), "type不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name不能为空");
    }
}
