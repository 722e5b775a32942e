/*
 * Lombok data holder for one knowledge row; the right rate is kept as text, and the counts and
 * level as integers.
 */
package cn.mirevo.teach.common.resp;

import lombok.Data;

import java.io.Serializable;

@Data
public class ClassKnowledgeDto implements Serializable {
    private String num;
    private String name;
    private String rightRate;
    private Integer finishCount;
    private Integer wrongCount;
    private Integer level;
}
