/*
 * Stand-in for the trade system's DTO StuInfoResp (one page of the students of a class).
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class StuInfoResp implements Serializable {
    private List<StuInfoDto> stuInfoDtoList;
    private PageDto pageDto;
}
