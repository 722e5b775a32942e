/*
 * Carries one imported row that places a question in an exam, from the two usage levels down to
 * part, section and order. Lombok @Data generates its getters, setters, equals, hashCode and
 * toString, so the class holds no logic of its own.
 */
package cn.mirevo.teach.assistant.system.dto;

import lombok.Data;

@Data
public class FixDataImportDto {
    /**
     * 用途1级
     */
    private String usageNameLevelOne;

    /**
     * 用途2级
     */
    private String usageNameLevelTwo;

    /**
     * 试卷名称
     */
    private String examTitle;

    /**
     * 外部id
     */
    private String fkId;

    /**
     * 试题路径
     */
    private String questionUrl;

    /**
     * 试题顺序
     */
    private Integer questionSeq;

    /**
     * 试题来源
     */
    private Integer questionSourceType;

    /**
     * 大部分名称
     */
    private String partName;

    /**
     * 小节名称
     */
    private String sectionName;

    /**
     * 试题id
     */
    private Long questionId;

    private String questionNum;

}
