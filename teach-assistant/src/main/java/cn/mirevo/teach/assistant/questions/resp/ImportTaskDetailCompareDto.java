/*
 * Lombok data holder pairing an imported question with an existing one, plus their similarity and
 * the chosen operation.
 */
package cn.mirevo.teach.assistant.questions.resp;

import java.util.Date;

import lombok.Data;

@Data
public class ImportTaskDetailCompareDto {
    private String num;
    private Integer seq;
    private QuestionView importQuestion;
    private QuestionView existQuestion;
    private Double similarity;
    private Integer opType;
    private String opTypeDesc;
    private Integer haveDeal;
    private Date createTime;
    private Date updateTime;
}
