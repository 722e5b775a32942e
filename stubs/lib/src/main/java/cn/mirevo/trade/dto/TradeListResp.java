/*
 * Stand-in for the trade system's DTO TradeListResp (one page of the class list).
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TradeListResp implements Serializable {
    private List<ClassListResp> list;
    private PageDto pageDto;
}
