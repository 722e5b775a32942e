/*
 * Request for saving a full exam. saveValidate() checks the top-level fields in a fixed order and
 * stops at the first failure with IllegalArgumentException, then calls modValidate() on each
 * ExamPartDto in content.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import cn.mirevo.teach.assistant.enums.ExamTypeEnum;
import cn.mirevo.teach.assistant.exampaper.dto.ExamPartDto;
import cn.mirevo.teach.common.dto.CurrentUserInfo;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ExamSaveReq {
    private String examNum;
    private String examName;
    private String usageNum;
    private Integer generateType;
    private String smartCfg;
    private List<ExamPartDto> content;
    private CurrentUserInfo userInfo;

    public void saveValidate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(content), "content不能为空");
        // Must run before the length check, which would otherwise throw NullPointerException on a
        // null name.
        Preconditions.checkArgument(StringUtils.isNotEmpty(examName), "试卷名称不能为空");
        // A name of up to 100 characters is accepted.
        Preconditions.checkArgument(examName.length() <= 100, "试卷名称不能超过100个字符");
        // Only 0 and 1 pass; the nonNull test runs first so a null fails here instead of throwing
        // NullPointerException while unboxing.
        Preconditions.checkArgument(Objects.nonNull(generateType) && generateType >= 0 && generateType <= 1
                ,"generateType不能为空");

        // smartCfg is required only when generateType matches the INTELLIGENT value.
        if (Objects.equals(ExamTypeEnum.INTELLIGENT.getValue(), generateType)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(smartCfg), "smartCfg is null or empty");
        }

        for (ExamPartDto examPartDto : content) {
            examPartDto.modValidate();
        }
    }
}
