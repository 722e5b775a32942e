/*
 * Subclass of KnowledgeSourceExamReq that adds no fields; validate runs only the parent's three
 * null checks.
 */
package cn.mirevo.teach.assistant.knowledge.dto;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(callSuper = true)
public class KnowledgeSourceExamScrollReq extends KnowledgeSourceExamReq {
    @Override
    public void validate() {
        super.validate();
    }
}
