/*
 * Export request that adds an export type and question numbers to the image upload request, and
 * extends its validation with a type check.
 */
package cn.mirevo.teach.assistant.questions.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Objects;

@Data
@EqualsAndHashCode(callSuper = false)
public class QuestionExportReq extends QuestionListMultiFileReq {

    /**
     * 导出类型，取值 0 或 1
     */
    private Integer type;

    private List<String> questionNums;

    @Override
    public void validate(){
        super.validate();
        // The null test comes first, so unboxing never meets null.
        Preconditions.checkArgument(Objects.nonNull(type) && type >= 0 && type <= 1,
                "type不能为空，且取值为0,1");
    }
}
