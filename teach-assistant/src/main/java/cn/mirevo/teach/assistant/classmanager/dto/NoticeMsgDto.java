/*
 * Serializable payload pairing a student id with that student's class rank status; Lombok @Data
 * generates the accessors.
 */
package cn.mirevo.teach.assistant.classmanager.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * @className:NoticeMsgDto
 */
@Data
public class NoticeMsgDto implements Serializable {

    /**
     * A fixed version id keeps serialized forms compatible.
     */
    private static final long serialVersionUID = -2714398071396483378L;

    /**
     * 学员id
     */
    private Long studentId;

    /**
     * 班级排名状态
     */
    private Integer rankStatus;
}
