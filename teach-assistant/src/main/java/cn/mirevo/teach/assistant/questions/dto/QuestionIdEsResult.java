/*
 * Holds question numbers and question IDs as two lists, each starting empty so callers can add
 * directly.
 */
package cn.mirevo.teach.assistant.questions.dto;

import java.util.List;

import lombok.Data;

import org.apache.commons.compress.utils.Lists;

@Data
public class QuestionIdEsResult {
    private List<String> questionNums = Lists.newArrayList();
    /**
     * 题目ID
     */
    private List<Long> questionIds = Lists.newArrayList();
}
