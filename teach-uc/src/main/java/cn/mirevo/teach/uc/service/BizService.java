/*
 * Contract for managing business customers: list them by request filters, switch one customer's
 * status, fetch one customer's detail, add a customer with a BizAddRespDto result, and modify one.
 */
package cn.mirevo.teach.uc.service;

import cn.mirevo.teach.uc.dto.req.BizDetailReqDto;
import cn.mirevo.teach.uc.dto.req.BizListReqDto;
import cn.mirevo.teach.uc.dto.req.BizModReqDto;
import cn.mirevo.teach.uc.dto.req.BizReqDto;
import cn.mirevo.teach.uc.dto.req.EnableOrDisableReqDto;
import cn.mirevo.teach.uc.dto.resp.BizAddRespDto;
import cn.mirevo.teach.uc.dto.resp.BizRespDto;

import java.util.List;

public interface BizService {
    List<BizRespDto> list(BizListReqDto reqDto);

    void enableOrDisable(EnableOrDisableReqDto reqDto);

    BizRespDto bizDetail(BizDetailReqDto reqDto);

    BizAddRespDto add(BizReqDto reqDto);

    void mod(BizModReqDto reqDto);
}
