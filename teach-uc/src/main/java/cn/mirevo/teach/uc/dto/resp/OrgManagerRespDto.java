/*
 * One department row for management views: its id, name, parent, symbol and two head counts, one
 * for its own staff and one that also counts sub-departments.
 */
package cn.mirevo.teach.uc.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 部门信息及其员工数量
 */
@Data
public class OrgManagerRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 部门id
     */
    private Long nodeId;

    /**
     * 部门名称
     */
    private String nodeName;

    /**
     * 上级部门id
     */
    private Long pId;

    /**
     * 上级部门名称
     */
    private String pName;

    /**
     * 部门标识
     */
    private String symbol;

    /**
     * 部门员工数量
     */
    private Integer userNum;

    /**
     * 含下级部门的员工数量
     */
    private Integer userNumIncludeChild;

    /**
     * Audit fields: who created and who last updated the department, each by id and name, and
     * when.
     */
    private Long creatorId;
    private String creatorName;
    private Date createTime;
    private Long updatorId;
    private String updatorName;
    private Date updateTime;
}
