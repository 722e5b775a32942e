/*
 * Carries only a task number string, with Lombok generating its accessors.
 */
package cn.mirevo.teach.assistant.questions.resp;

import lombok.Data;

@Data
public class QuestionsImportResp {

    private String taskNum;
}
