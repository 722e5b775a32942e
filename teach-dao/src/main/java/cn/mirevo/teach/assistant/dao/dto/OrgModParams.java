/*
 * Parameters to rename or move one department, with the updater and time.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.util.Date;

/**
 * 部门改名、移动参数
 */
@Data
public class OrgModParams {

    private Long bizId;
    private Long id;
    private String name;
    /**
     * New parent id, used when the department is moved.
     */
    private Long pid;
    private Long updatorId;
    private Date updateTime;
}
