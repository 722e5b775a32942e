/*
 * Serializable, paged query for a department and its sub-departments, optionally filtered by name;
 * nodeId may be null.
 */
package cn.mirevo.teach.uc.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

/**
 * 部门及其下级部门列表请求
 */
@Data
public class OrgManagerReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 商户id
     */
    private Long bizId;

    /**
     * 部门id，为空时取根部门
     */
    private Long nodeId;

    /**
     * 部门名称
     */
    private String orgName;

    /**
     * 分页信息
     */
    private PageDto pageDto;
}
