/*
 * Stand-in for the trade system's DTO StuIdsByClassIdsRespDto (one page of the students of some classes).
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class StuIdsByClassIdsRespDto implements Serializable {
    /** the page of student ids, in id order */
    private Set<Long> studentIds;
    /** the page asked for, with count set to every matching student */
    private PageDto pageDto;
}
