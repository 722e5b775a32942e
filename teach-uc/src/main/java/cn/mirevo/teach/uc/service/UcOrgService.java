/*
 * Contract for the organization tree of a business: listing nodes as OrgWithNum, paging node data
 * for a manager request, and adding, modifying and deleting nodes, each returning an int. It also
 * resolves posterity ids for a set of nodes and reads single nodes or node lists by id within one
 * business.
 */
package cn.mirevo.teach.uc.service;

import cn.mirevo.teach.uc.dto.req.OrgAddReqDto;
import cn.mirevo.teach.uc.dto.req.OrgDelReqDto;
import cn.mirevo.teach.uc.dto.req.OrgManagerReqDto;
import cn.mirevo.teach.uc.dto.req.OrgModReqDto;
import cn.mirevo.teach.uc.dto.req.OrgReqDto;
import cn.mirevo.teach.uc.dto.resp.OrgManagerRespDto;
import cn.mirevo.teach.uc.dto.resp.OrgWithNum;
import cn.mirevo.teach.uc.dto.resp.PageData;

import com.kuaike.common.dto.resp.Node;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface UcOrgService {
    List<OrgWithNum> list(OrgReqDto req);

    PageData<List<OrgManagerRespDto>> infoWithChild(OrgManagerReqDto req);

    int addNode(OrgAddReqDto req);

    int modNode(OrgModReqDto req);

    int deleteNode(OrgDelReqDto req);

    Set<Long> getPosterityIds(Set<Long> nodeIds, Long bizId);

    /**
     * The given nodes, returned without their child lists filled in.
     */
    List<Node> getNodeWithoutChildren(Long bizId,Collection<Long> manageNodeIds);

    /**
     * 根据id获取node数据
     *
     * @param bizId
     * @param sourceDeptId
     * @return
     */
    Node getNode(Long bizId, Long sourceDeptId);

}
