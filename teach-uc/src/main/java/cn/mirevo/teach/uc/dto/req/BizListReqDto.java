/*
 * Merchant list filters plus paging info, checked by validate and then turned by
 * convert2BizQueryParams into the DAO query parameters with an offset and limit.
 */
package cn.mirevo.teach.uc.dto.req;

import cn.mirevo.teach.assistant.dao.dto.BizQueryParams;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

/**
* 商户列表查询参数
*/
@Data
public class BizListReqDto {

    /**
     * 查询字段
     */
    private String query;

    /**
     * 商户状态
     */
    private Integer status;

    /**
     * 产品类型
     */
    private Integer productType;
    /**
     * 客户类型
     */
    private Integer type;

    /**
     * 开始日期
     */
    private Date expiryStartDate;
    /**
     * 结束日期
     */
    private Date expiryEndDate;

    /**
     * 分页信息
     */
    private PageDto pageDto;

    /**
     * Call this before convert2BizQueryParams, which dereferences pageDto and its page number and
     * size without checks of its own.
     */
    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "每页大小不能为空");
    }

    /**
     * Copies the filter fields across unchanged and translates page-based paging into the offset
     * and limit form used by BizQueryParams.
     */
    public BizQueryParams convert2BizQueryParams(){
        BizQueryParams bizQueryParams = new BizQueryParams();
        bizQueryParams.setQuery(query);
        bizQueryParams.setStatus(status);
        bizQueryParams.setType(type);
        bizQueryParams.setProductType(productType);
        bizQueryParams.setExpiryStartDate(expiryStartDate);
        bizQueryParams.setExpiryEndDate(expiryEndDate);
        // pageNum is treated as 1-based: pageNum 3 with pageSize 20 gives offset (3-1)*20 = 40 and
        // limit 20, so rows 41 to 60 are returned.
        bizQueryParams.setOffset((pageDto.getPageNum()-1)*pageDto.getPageSize());
        bizQueryParams.setLimit(pageDto.getPageSize());
        return bizQueryParams;
    }
}
