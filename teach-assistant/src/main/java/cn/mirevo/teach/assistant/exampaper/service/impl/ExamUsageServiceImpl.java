/*
 * Manages each tenant's tree of exam-paper usages, stored as flat rows linked by pid, where a pid
 * of 0 marks a root. Reads load all rows of a tenant and build nested ExamUsageListRsp trees,
 * either by recursive pid matching from pid-0 roots or by a one-pass parent lookup that also rolls
 * up exam counts. Writes resolve the tenant from the logged-in user, act only on that tenant's
 * rows, then call clearCache with CACHE_KEY, the key also passed to the inherited getPosterityIds
 * lookups. A tenant with no rows gets a root row on its first query.
 */
package cn.mirevo.teach.assistant.exampaper.service.impl;

import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageAddReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageDelReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageEnableReq;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageModReq;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.service.impl.AbstractBaseNodeService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExamUsageServiceImpl extends AbstractBaseNodeService implements ExamUsageService {

    private static final Logger log = LoggerFactory.getLogger(ExamUsageServiceImpl.class);

    /**
     * Key passed to every inherited getPosterityIds and clearCache call, so lookups and
     * invalidation after writes refer to the same key.
     */
    private static final String CACHE_KEY = "EXAM_USAGE";

    @Autowired
    private ExamUsageMapper examUsageMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private ExamMapper examMapper;


    @Override
    public Set<Long> getPosterityIds(Long bizId, Collection<Long> nodeIds) {
        // Both overloads only add CACHE_KEY and reorder the arguments for the inherited methods,
        // which take bizId after the node ids.
        return this.getPosterityIds(nodeIds, bizId, CACHE_KEY);
    }

    @Override
    public Set<Long> getPosterityIds(Long bizId, Long nodeId) {
        return getPosterityIds(nodeId, bizId, CACHE_KEY);
    }

    /**
     * Overrides the base class hook and returns one flat Node per usage row of the tenant,
     * carrying only id, name and pid.
     */
    @Override
    protected List<Node> getAllNodeFromDb(Long bizId) {
        List<Node> result = Lists.newArrayList();
        Set<ExamUsage> usages = examUsageMapper.queryByBizId(bizId);
        for (ExamUsage examUsage : usages) {
            result.add(from(examUsage));
        }
        return result;
    }

    private Node from(ExamUsage item) {
        Node node = new Node();
        node.setId(item.getId());
        node.setName(item.getName());
        node.setPid(item.getPid());
        return node;
    }

    /**
     * 通过编号查询考试用途id
     *
     * @param nums 编号
     * @return 编号对应的id列表
     */
    @Override
    public List<Long> queryIdByNums(Collection<String> nums){
       return examUsageMapper.queryIdByNums(nums);
    }

    /**
     * 获取所有后代的id(包含自身)
     *
     * @param bizId 租户id
     * @param nums  节点编号
     * @return 后代的id集合 (包含自身)
     */
    @Override
    public Set<Long> getPosterityIdsByNums(Long bizId, Collection<String> nums) {
        // Numbers are first turned into ids, then the id-based overload is used, so numbers with
        // no matching row add nothing.
        List<Long> examUsageIds = queryIdByNums(nums);
        return getPosterityIds(bizId, examUsageIds);
    }

    @Override
    public List<ExamUsageListRsp> query(Long bizId) {
        Set<ExamUsage> nodes = examUsageMapper.queryByBizId(bizId);
        // An empty tenant is seeded here: initRootNode inserts a root row, so the next call finds
        // it in the database.
        if (CollectionUtils.isEmpty(nodes)) {
            return Lists.newArrayList(initRootNode());
        }
        //筛选根节点,并转化成树形结构
        List<ExamUsage> roots = nodes.stream().filter(a -> a.getPid().longValue() == 0L).collect(Collectors.toList());
        // If the tenant has rows but none with pid 0, the tree cannot be built and a business
        // error is thrown.
        if (CollectionUtils.isEmpty(roots)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "试卷用途根节点为空");
        }
        List<ExamUsageListRsp> respList = Lists.newArrayList();
        for (ExamUsage root : roots) {
            ExamUsageListRsp resp = entityToDtoItem(root);
            respList.add(resp);
            // Each root's subtree is built from the full row list, since buildTrees scans every
            // row for each parent.
            resp.setChildren(buildTrees(Lists.newArrayList(nodes), root.getId()));
        }
        return respList;
    }

    /**
     * 查询当前租户的用途树
     *
     * @return 用途树
     */
    @Override
    public List<ExamUsageListRsp> query() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        return query(userInfo.getBizId());
    }

    /**
     * Returns the children of pid, each with its own subtree attached by recursion. Every level
     * rescans the whole list, so the work grows with the square of the row count, and leaves end
     * up with an empty list, not null.
     */
    private List<ExamUsageListRsp> buildTrees(List<ExamUsage> nodes, Long pid) {
        List<ExamUsageListRsp> children = Lists.newArrayList();
        List<ExamUsage> childUsages = nodes.stream()
                .filter(a -> a.getPid().equals(pid)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(childUsages)) {
            return children;
        }
        for (ExamUsage eu : childUsages) {
            ExamUsageListRsp childResp = entityToDtoItem(eu);
            children.add(childResp);
            childResp.setChildren(buildTrees(nodes, eu.getId()));
        }
        return children;
    }

    /**
     * 获取指定节点及其所有上级试卷用途名称
     *
     * @param bizId  租户id
     * @param usageId 试卷用途id
     * @return 自身及上级节点的名字(不含根节点)
     */
    @Override
    public List<String> getParentNamesByBizIdAndNum(Long bizId, Long usageId) {
        // A missing tenant or usage id yields an empty list instead of an error.
        if (Objects.isNull(bizId) || Objects.isNull(usageId)) {
            log.warn("getParentNamesByBizIdAndNum bizId:{},nodeId:{}都不能为空", bizId, usageId);
            return Collections.emptyList();
        }
        Set<ExamUsage> examUsages = examUsageMapper.queryByBizId(bizId);
        if (CollectionUtils.isEmpty(examUsages)) {
            log.info("根据bizId:{}未查询到记录", bizId);
            return Collections.emptyList();
        }
        // Indexed by id so the walk up the tree costs one map lookup per level; duplicate ids
        // would make toMap throw IllegalStateException.
        Map<Long, ExamUsage> id2ExamUsageMap = examUsages.stream().collect(Collectors.toMap(ExamUsage::getId, Function.identity()));
        ExamUsage examUsage = id2ExamUsageMap.get(usageId);
        List<String> examUsageNames = Lists.newArrayList();
        // Walks from the usage to its ancestors until a pid is not in the map. Names are added
        // only when pid is above 0, so the root is left out. Example: A(id 1, pid 0), B(id 2, pid
        // 1), C(id 3, pid 2); usageId 3 gives [C, B], self first.
        while (examUsage != null) {
            Long pid = examUsage.getPid();
            if (pid > 0) {
                examUsageNames.add(examUsage.getName());
            }
            examUsage = id2ExamUsageMap.get(pid);
        }
        return examUsageNames;
    }

    private ExamUsageListRsp initRootNode() {
        // The root gets pid 0, the fixed name "全部用途" and seq 0.
        ExamUsage examUsage = addUsage(0L, "全部用途", 0);
        clearCache(examUsage.getBizId(), CACHE_KEY);
        ExamUsageListRsp rspItem = new ExamUsageListRsp();
        rspItem.setNum(examUsage.getNum());
        rspItem.setSeq(examUsage.getSeq());
        rspItem.setName(examUsage.getName());
        // The response has no id set and no children, unlike the rows built by entityToDtoItem.
        rspItem.setPid(0L);
        return rspItem;
    }

    /**
     * Creates and inserts one enabled row for the current user's tenant, with a new number from
     * idGen and the current user as creator and updater.
     */
    private ExamUsage addUsage(Long pid, String name, Integer seq) {
        ExamUsage examUsage = new ExamUsage();
        examUsage.setNum(idGen.getNum());
        examUsage.setBizId(LoginUtils.getCurrentUser().getBizId());
        examUsage.setName(name);
        examUsage.setPid(pid);
        examUsage.setSeq(seq);
        examUsage.setCreateBy(LoginUtils.getCurrentUserId());
        examUsage.setUpdateBy(LoginUtils.getCurrentUserId());
        examUsage.setCreateTime(LocalDateTime.now());
        examUsage.setUpdateTime(LocalDateTime.now());
        examUsage.setEnabled(1);
        // The flag is true when the parent or any non-root ancestor has a name containing either
        // marker substring; with pid 0 there is no such chain, so a root gets false.
        List<String> parentList = getParentNamesByBizIdAndNum(LoginUtils.getCurrentUser().getBizId(), pid);
        examUsage.setIsWantiku(parentList.stream().anyMatch(str -> str.contains("万题库") || str.contains("时政月报")));
        examUsageMapper.insert(examUsage);
        log.info("add usage {}", examUsage);
        return examUsage;
    }

    private ExamUsageListRsp entityToDtoItem(ExamUsage usage) {
        ExamUsageListRsp rsp = new ExamUsageListRsp();
        rsp.setSeq(usage.getSeq());
        rsp.setName(usage.getName());
        rsp.setNum(usage.getNum());
        rsp.setPid(usage.getPid());
        rsp.setId(usage.getId());
        return rsp;
    }

    /**
     * 将节点列表转化成树列表
     *
     * @param nodes              节点列表
     * @param usageId2ExamCountMap key:试卷用途id
     * @return 树列表
     */
    @Override
    public List<ExamUsageListRsp> buildExamUsageTrees(Set<ExamUsage> nodes, Map<Long, Integer> usageId2ExamCountMap) {
        // Returns null, not an empty list, when there are no nodes.
        if (CollectionUtils.isEmpty(nodes)) {
            return null;
        }
        List<ExamUsageListRsp> respList = Lists.newArrayList();
        for (ExamUsage root : nodes) {
            ExamUsageListRsp resp = entityToDtoItem(root);
            // Counts are set only when the map has entries; a usage absent from the map counts 0.
            if (MapUtils.isNotEmpty(usageId2ExamCountMap)){
                resp.setExamCount(usageId2ExamCountMap.getOrDefault(root.getId(), 0));
            }
            respList.add(resp);
        }

        //生成树形结构
        respList = buildChildTrees(respList);
        for (ExamUsageListRsp resp : respList) {
            // Runs after the tree exists, so each top-level node ends up with the total of its
            // whole subtree.
            calculateExamCounts(resp);
        }

        // 查找对应的索引
        int index = -1;
        // Finds the first top-level node whose name contains either marker substring.
        for (int i = 0; i < respList.size(); i++) {
            if (respList.get(i).getName().contains("万题库") || respList.get(i).getName().contains("时政月报")) {
                index = i;
                break;
            }
        }

// 如果没有找到，则按照getSeq()进行降序排序
        if (index == -1) {
            // With no such node the top-level list is sorted by seq, highest first; otherwise only
            // that node's direct children are sorted and the top level keeps input order.
            respList.sort(Comparator.comparing(ExamUsageListRsp::getSeq).reversed());
        } else {
            // 找到了，对对应的节点的子节点进行排序
            ExamUsageListRsp targetNode = respList.get(index);
            if (targetNode.getChildren() != null) {
                targetNode.getChildren().sort(Comparator.comparing(ExamUsageListRsp::getSeq).reversed());
            }
        }
        return respList;
    }

    /**
     * Post-order sum: each node's count becomes its own count plus its children's subtotals.
     * Example: parent 1, child 2, grandchild 4 gives child 6 and parent 7. Leaves keep their own
     * count, and children lists are null for leaves built by buildChildTrees.
     */
    public static void calculateExamCounts(ExamUsageListRsp rootNode) {
        if (rootNode == null) {
            return;
        }
        if (rootNode.getChildren() != null) {
            int examCount = rootNode.getExamCount();
            for (ExamUsageListRsp child : rootNode.getChildren()) {
                calculateExamCounts(child);
                examCount += child.getExamCount();
            }
            rootNode.setExamCount(examCount);
        } else {
            rootNode.setExamCount(rootNode.getExamCount());
        }
    }



    /**
     * 将节点列表转化成树列表
     *
     * @param nodes 节点列表
     * @return 树列表
     */
    private List<ExamUsageListRsp> buildChildTrees(List<ExamUsageListRsp> nodes) {
        List<ExamUsageListRsp> nodeTrees = Lists.newArrayList();
        if (CollectionUtils.isEmpty(nodes)) {
            return nodeTrees;
        }
        // Built before linking so any parent can be found whatever its position in the input.
        Map<Long, ExamUsageListRsp> map = nodes.stream().collect(Collectors.toMap(ExamUsageListRsp::getId, Function.identity()));

        for (ExamUsageListRsp node : nodes) {
            // A node whose pid is not an id in this list becomes a top-level node, so a subset of
            // rows yields a forest rooted at its topmost members.
            if (!map.containsKey(node.getPid())) {
                nodeTrees.add(node);
                continue;
            }
            ExamUsageListRsp parent = map.get(node.getPid());
            // Children lists are created only when a first child appears, so leaves keep null
            // children.
            if (parent.getChildren() == null) {
                parent.setChildren(Lists.newArrayList());
            }
            parent.getChildren().add(node);
        }
        return nodeTrees;

    }

    @Override
    public void add(ExamUsageAddReq req) {
        req.validate();
        // 1、验证登陆人信息，获取bizId
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        // 2、根据上级编号查询上级用途id作为pid
        Long pid = examUsageMapper.queryIdByNum(req.getParentNum());
        Preconditions.checkArgument(pid != null, "上级用途不存在");
        // 3、插入试卷用途记录
        Integer seq = 0;
        addUsage(pid, req.getName(), seq);
        //清理分类节点缓存
        clearCache(bizId, CACHE_KEY);
    }

    @Override
    public void mod(ExamUsageModReq req) {
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        ExamUsage examUsage = examUsageMapper.queryByNum(req.getNum());
        // A missing usage or one of another tenant ends the call silently, with only a log line;
        // del and enable do the same.
        if (examUsage == null || !Objects.equals(examUsage.getBizId(), bizId)) {
            log.info("mod examUsage query examUsage is empty, num: {}, bizId: {}", req.getNum(), bizId);
            return;
        }
        examUsageMapper.updateNameByNum(req.getNum(), req.getName(), LoginUtils.getCurrentUserId());
        //清理分类节点缓存
        clearCache(bizId, CACHE_KEY);
        log.info("mod usage {}, userId:{}", req, LoginUtils.getCurrentUserId());
    }

    @Override
    public void del(ExamUsageDelReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("del examUsage get bizId: {}, uId: {}, req: {}", userInfo.getBizId(), userInfo.getId(), req);
        Long bizId = userInfo.getBizId();
        ExamUsage examUsage = examUsageMapper.queryByNum(req.getNum());
        if (examUsage == null || !Objects.equals(examUsage.getBizId(), bizId)) {
            log.info("del examUsage query examUsage is empty");
            return;
        }
        // The node's id and its descendant ids as returned by the inherited lookup; an exam under
        // any of them blocks the delete.
        Set<Long> usageIds = getPosterityIds(bizId, examUsage.getId());
        List<Exam> examList = examMapper.queryExamByUsageId(userInfo.getBizId(), usageIds);
        // Preconditions throws IllegalArgumentException with this message when exams exist, before
        // any row is deleted.
        Preconditions.checkArgument(CollectionUtils.isEmpty(examList), "用途下已有试卷，不能删除");
        examUsageMapper.deleteByNum(req.getNum(), LoginUtils.getCurrentUserId());
        //清理分类节点缓存
        clearCache(bizId, CACHE_KEY);
        log.info("delete usage {}, userId:{}", req, LoginUtils.getCurrentUserId());
    }

    @Override
    public void enable(ExamUsageEnableReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        log.info("enable get bizId: {}, uId: {}, req: {}", userInfo.getBizId(), userInfo.getId(), req);
        // These checks run after the log line, so a bad request is still logged.
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getNum()), "num不能为空");
        Preconditions.checkArgument(req.getEnable() != null, "enable不能为空");

        ExamUsage usage = examUsageMapper.queryByNum(req.getNum());
        if (usage == null || !Objects.equals(usage.getBizId(), bizId)) {
            log.info("enable, get usage is empty, num: {}", req.getNum());
            return;
        }
        examUsageMapper.updateEnableBy(req.getNum(), req.getEnable(), userInfo.getId());
        clearCache(bizId, CACHE_KEY);
    }

    @Override
    public List<ExamUsage> getAllByBizId(Long bizId) {
        log.info("getAllByBizId,bizId:{}", bizId);
        // Uses queryAllByBizId, a separate mapper method from the queryByBizId used by the tree
        // builders.
        return this.examUsageMapper.queryAllByBizId(bizId);
    }
}
