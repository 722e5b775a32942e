/*
 * Response body carrying the generated exam as a list of detail parts.
 */
package cn.mirevo.teach.assistant.exampaper.rsp;

import cn.mirevo.teach.assistant.exampaper.dto.ExamDetailPart;

import lombok.Data;

import java.util.List;

/**
 * 智能组卷结果: 按部分、节组织的题目
 */
@Data
public class ExamGenerateResp {
    private List<ExamDetailPart> content;
}
