package cn.mirevo.teach.assistant.questionsource.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 禁用/启用题源
 */
@Data
public class QuestionSourceEnableReq {
    /** 题源编号 **/
    private String num;
    /** 1启用 0禁用 **/
    private Integer enabled;

    /**
     * Throws IllegalArgumentException when num is blank or enabled is null; any non-null enabled
     * value passes.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
        Preconditions.checkArgument(Objects.nonNull(enabled), "enabled不能为空");
    }
}
