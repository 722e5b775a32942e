/*
 * Caches each business's node tree in memory, per process, and uses a Redis value as a version
 * flag so that every process sharing that Redis reloads once the flag changes. getNodeMap compares
 * the flag its local maps were built for with the Redis one; on a mismatch it rebuilds an id map
 * and a full-name map from getAllNodeFromDb, which subclasses supply. clearCache only writes a new
 * flag, and the Redis value expires after thirty minutes, so either event makes the next
 * getNodeMap reload. The descendant, ancestor and full-name lookups read those maps, and
 * getNodeByFullName sees a key only after getNodeMap has loaded it.
 */
package cn.mirevo.teach.assistant.knowledge.service.impl;

import cn.mirevo.teach.assistant.knowledge.service.BaseNodeService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service
public abstract class AbstractBaseNodeService implements BaseNodeService {

    private static final Logger log = LoggerFactory.getLogger(AbstractBaseNodeService.class);

    /**
     * Thirty minutes in seconds (1800), the lifetime of the Redis flag; setRedisValue applies it
     * as TimeUnit.SECONDS.
     */
    public static final Long NODE_KEY_KEY_PERIOD = 30 * 60L;
    /**
     * Node maps by id, keyed by prefix plus cache key plus bizId; being static, they are shared by
     * all subclasses.
     */
    private static final Map<String, Map<Long, Node>> businessCustomerNodeMap;
    /**
     * Per cache key, the Redis flag value that the maps were last built for.
     */
    private static final ConcurrentHashMap<String, String> businessCustomerFlagMap;

    static {
        businessCustomerNodeMap = new ConcurrentHashMap<>();
        businessCustomerFlagMap = new ConcurrentHashMap<>();
    }

    /**
     * Nodes by full name, one map per cache key, as businessCustomerNodeMap keeps the nodes by id.
     */
    public Map<String, Map<String, Node>> fullNameNodeMap = Maps.newConcurrentMap();

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    private Object getRedisValue(String key) {
        ValueOperations<String, Object> valueops = redisTemplate.opsForValue();
        return valueops.get(key);
    }

    public void setRedisValue(String key, Object value, long timeout) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        ValueOperations<String, Object> valueops = redisTemplate.opsForValue();
        valueops.set(key, value, timeout, TimeUnit.SECONDS);
    }

    protected abstract List<Node> getAllNodeFromDb(Long bizId);

    /**
     * 获取当前节点下的所有节点
     *
     * @param nodeIds nodeIds
     * @return nodeIds
     */
    @Override
    public Set<Long> getPosterityIds(Collection<Long> nodeIds, Long bizId,String cacheKey) {

        if (CollectionUtils.isEmpty(nodeIds)) {
            return Collections.emptySet();
        }

        Map<Long, Node> nodeMap = getNodeMap(bizId,cacheKey);
        Set<Long> posterityIds = Sets.newHashSetWithExpectedSize(128);
        for (Long nodeId : nodeIds) {
            posterityIds.addAll(Node.getPosterityIds(nodeId, nodeMap));
        }
        return posterityIds;
    }

    /**
     * 获取当前节点下的所有节点
     *
     * @param nodeId nodeId
     * @return nodeIds
     */
    @Override
    public Set<Long> getPosterityIds(Long nodeId, Long bizId,String cacheKey) {
        Map<Long, Node> nodeMap = getNodeMap(bizId,cacheKey);
        return Node.getPosterityIds(nodeId, nodeMap);
    }

    @Override
    public Map<Long, Node> getNodeMap(Long bizId,String cacheKey) {
        String key = redisKeyPrefix + cacheKey + bizId;
        // A key that was never loaded yields the default, which cannot equal a UUID flag, so its
        // first call always loads.
        String flag = MapUtils.getString(businessCustomerFlagMap, key, "");
        Object cacheFlag = getRedisValue(key);

        // With no Redis flag, whether never set or expired, a fresh UUID is stored and then
        // differs from the local flag. Trace: first call, local "" against new A, loads and stores
        // A; later calls see A equal A and reuse the maps; clearCache writes B, so the next call
        // reloads.
        if (cacheFlag == null) {
            synchronized (flag) {
                log.info("初始化缓存标志");
                String newFlag = UUID.randomUUID().toString();
                setRedisValue(key, newFlag, NODE_KEY_KEY_PERIOD);
                cacheFlag = newFlag;
            }
        }

        if (!flag.equals(cacheFlag)) {
            synchronized (flag) {
                // The flag is stored only after the maps, so a concurrent caller keeps seeing a
                // mismatch and waits for this load instead of reading the map stored earlier.
                flag = String.valueOf(cacheFlag);
                log.info("更新缓存");
                List<Node> nodes = getAllNodeFromDb(bizId);
                // A fresh map is built rather than cleared, so readers of the earlier map are left
                // undisturbed; it stays local, as loads of other keys may run at the same time.
                Map<Long, Node> nodeMap = Maps.newHashMap();
                nodeMap.putAll(Node.buildNodeMap(nodes));
                Map<String, Node> fullNames = Maps.newConcurrentMap();
                buildFullNameNodeMap(nodes,fullNames);
                fullNameNodeMap.put(key, fullNames);
                businessCustomerNodeMap.put(key, nodeMap);
                businessCustomerFlagMap.put(key, flag);
            }
        }

        // An absent map becomes a new empty HashMap instead of null, so callers need no null
        // check.
        Map<Long, Node> nodeMap = businessCustomerNodeMap.get(key);

        if (nodeMap == null) {
            log.error("nodeMap is null, bizId:{}", bizId);
            nodeMap = new HashMap<>();
        }

        return nodeMap;
    }

    /**
     * Fills the given map by full name; when two nodes share a full name, the later one in the
     * list wins. An empty list leaves the map untouched.
     */
    public  void buildFullNameNodeMap( List<Node> nodeList, Map<String, Node> nodeMap){
        if (CollectionUtils.isEmpty(nodeList)){
            log.info("nodeList is empty");
            return;
        }

        for (Node node : nodeList) {
            String fullName = node.getFullName();
            nodeMap.put(fullName,node);
        }

        return;
    }

    /**
     * Reads only what the last getNodeMap reload built for this key and never loads by itself; it
     * returns null if the key was never loaded or the name is absent.
     */
    public Node getNodeByFullName(Long bizId, String cacheKey, String fullName) {
        return MapUtils.getObject(fullNameNodeMap.get(redisKeyPrefix + cacheKey + bizId), fullName);
    }

    /**
     * Only replaces the Redis flag; the local maps stay in place until a later getNodeMap on each
     * process sees the mismatch and rebuilds them.
     */
    @Override
    public void clearCache(Long bizId,String cacheKey) {
        log.info("清理组织架构缓存");
        String key = redisKeyPrefix + cacheKey + bizId;
        String newFlag = UUID.randomUUID().toString();
        setRedisValue(key, newFlag, NODE_KEY_KEY_PERIOD);
    }

    @Override
    public List<Long> getParentNodeIdsByBizIdAndNodeId(Long bizId, Long nodeId,String cacheKey) {

        if (Objects.isNull(bizId) || Objects.isNull(nodeId)) {
            log.warn("bizId:{},nodeId:{}都不能为空", bizId, nodeId);
            return Collections.emptyList();
        }

        Map<Long, Node> nodeMap = getNodeMap(bizId,cacheKey);

        if (MapUtils.isEmpty(nodeMap)) {
            log.info("根据bizId:{}未查询到记录", bizId);
            return Collections.emptyList();
        }

        // Walks pid links upward, so the list starts with the direct parent and ends at the root,
        // without the starting id. Pids of zero or less are not added, and the walk stops at the
        // first pid missing from the map. Example: 9 with pid 4, 4 with pid 1 and 1 with pid 0
        // give [4, 1].
        List<Long> parentIds = Lists.newArrayList();
        Node node = nodeMap.get(nodeId);
        while (node != null) {
            Long pid = node.getPid();
            if (pid > 0) {
                parentIds.add(pid);
            }

            node = nodeMap.get(pid);
        }
        return parentIds;
    }
}
