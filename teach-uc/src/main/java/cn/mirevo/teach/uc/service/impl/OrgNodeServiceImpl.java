/*
 * Supplies AbstractNodeService with the department nodes of one business by overriding
 * getAllNodeFromDb. Each organization row read by business id becomes a Node holding its id,
 * parent id, name and level.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.assistant.dao.entity.Organization;
import cn.mirevo.teach.assistant.dao.mapper.OrganizationMapper;

import com.google.common.collect.Lists;
import com.kuaike.common.dto.resp.Node;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 商户组织架构（部门树）的节点服务，节点缓存见 AbstractNodeService
 */
@Service
public class OrgNodeServiceImpl extends AbstractNodeService {

    @Resource
    private OrganizationMapper organizationMapper;

    @Override
    protected List<Node> getAllNodeFromDb(Long bizId) {
        List<Organization> organizations = organizationMapper.selectByBizId(bizId);
        // The list is sized to the row count and keeps the rows' order; no other organization
        // field is copied into the nodes.
        List<Node> nodes = Lists.newArrayListWithCapacity(organizations.size());
        for (Organization organization : organizations) {
            Node node = new Node();
            node.setId(organization.getId());
            node.setPid(organization.getPid());
            node.setName(organization.getName());
            node.setLevel(organization.getLevel());
            nodes.add(node);
        }
        return nodes;
    }
}
