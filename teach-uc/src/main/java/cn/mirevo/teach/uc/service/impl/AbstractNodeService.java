/*
 * Caches each business's organization tree in memory and keeps processes in step through a random
 * token stored in Redis under a per-business key. getNodeMap reads that token and writes a fresh
 * one when none exists. When the token differs from the one recorded in memory, it reloads all
 * nodes through the subclass's getAllNodeFromDb, builds the id-to-node map and records the token.
 * clearCache writes a new token, so the next getNodeMap call in any process sharing that Redis
 * reloads. Both posterity lookups read the tree through getNodeMap.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.uc.service.NodeService;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public abstract class AbstractNodeService implements NodeService {
    /**
     * Lifetime of the Redis token in seconds: after 1800 s, or 30 minutes, a call finds no token,
     * writes a new one and, because it differs from memory, reloads the tree.
     */
    public final static Long NODE_KEY_KEY_PERIOD = 1800L;
    /**
     * 业务线-组织结构缓存
     */
    private static Map<String, Map<Long, Node>> businessCustomerNodeMap = new ConcurrentHashMap<>();
    /**
     * 业务线-缓存校验
     */
    private static ConcurrentHashMap<String, String> businessCustomerFlagMap = new ConcurrentHashMap<>();

    private Map<Long, Node> nodeMap = Maps.newHashMap();

    /**
     * getNodeMap and clearCache join the prefix and this key name with the business id, e.g.
     * prefix "uc:", name "nodes:" and bizId 7 give "uc:nodes:7".
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    @Value("${spring.redis.key.allNodes}")
    private String cacheKey;
    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    private Object getRedisValue(String key) {
        ValueOperations<String, Object> valueops = redisTemplate.opsForValue();
        return valueops.get(key);
    }

    /**
     * 设置缓存数据
     */
    public void setRedisValue(String key, Object value, long timeout) {
        // A blank key writes nothing. Otherwise the value replaces any earlier one and expires
        // after timeout seconds.
        if (StringUtils.isBlank(key)) {
            return;
        }
        ValueOperations<String, Object> valueops = redisTemplate.opsForValue();
        valueops.set(key, value, timeout, TimeUnit.SECONDS);
    }

    /**
     * Supplied by subclasses: the full node list of one business. It is read only when the
     * in-memory token is stale.
     */
    protected abstract List<Node> getAllNodeFromDb(Long bizId);

    @Override
    public Set<Long> getPosterityIds(Collection<Long> nodeIds, Long bizId) {
        // 判空
        if (CollectionUtils.isEmpty(nodeIds)) {
            // A null or empty id collection returns an empty set without touching Redis or the
            // database.
            return Collections.emptySet();
        }
        // One map fetch serves all ids. The set merges their posterity ids, so a node below two
        // requested nodes appears once; 128 is only a capacity hint.
        Map<Long, Node> nodeMap = this.getNodeMap(bizId);
        Set<Long> posterityIds = Sets.newHashSetWithExpectedSize(128);
        for (Long nodeId : nodeIds) {
            posterityIds.addAll(Node.getPosterityIds(nodeId, nodeMap));
        }
        return posterityIds;
    }

    @Override
    public Set<Long> getPosterityIds(Long nodeId, Long bizId) {
        Map<Long, Node> nodeMap = this.getNodeMap(bizId);
        return Node.getPosterityIds(nodeId, nodeMap);
    }

    /**
     * 获取组织架构节点
     */
    @Override
    public Map<Long, Node> getNodeMap(Long bizId) {
        // 企业唯一标识key
        String key = redisKeyPrefix + cacheKey + bizId;
        // 业务线-校验 值
        String flag = MapUtils.getString(businessCustomerFlagMap, key, "");

        // 获取企业组织结构结构key的缓存校验
        Object cacheFlag = getRedisValue(key);

        // With no token in Redis, either on first use or after expiry, a fresh random UUID is
        // written and taken as the current token. It differs from the recorded flag, so the reload
        // below follows.
        if (cacheFlag == null) {
            synchronized (flag) {
                if (cacheFlag == null) {
                    log.info("初始化缓存标志");
                    String newFlag = UUID.randomUUID().toString();
                    setRedisValue(key, newFlag, NODE_KEY_KEY_PERIOD);
                    cacheFlag = newFlag;
                }
            }
        }

        // 内存中的标志与redis中的不一致时，从DB重新加载
        if (!(flag.equals(cacheFlag))) {
            synchronized (flag) {
                if (!(flag.equals(cacheFlag))) {
                    // Stores the Redis flag in memory only after the map is loaded, so later calls
                    // skip Redis comparison until the flag changes again, while a failed load or a
                    // call during the load still finds the flag differing and loads.
                    flag = String.valueOf(cacheFlag);
                    log.info("更新缓存");
                    List<Node> nodes = this.getAllNodeFromDb(bizId);
                    // A new map is built and swapped in whole, rather than mutating the old one,
                    // so readers already holding the old map see no partial update. It is built in
                    // a local variable, as loads of other businesses may run at the same time.
                    Map<Long, Node> loadedNodeMap = Maps.newHashMap();
                    loadedNodeMap.putAll(Node.buildNodeMap(nodes));
                    businessCustomerNodeMap.put(key, loadedNodeMap);
                    this.nodeMap = loadedNodeMap;
                    // 置于内存中的key值，防止redis取值多次调用
                    businessCustomerFlagMap.put(key, flag);
                }
            }
        }
        // Reads the shared map rather than a local result, so a call whose token was current still
        // gets the last loaded tree. When nothing is stored for the key, it logs an error and
        // returns a new empty map instead of null.
        Map<Long, Node> nodeMap = businessCustomerNodeMap.get(key);
        if(nodeMap == null){
            log.error("nodeMap is null, bizId:{}", bizId);
            nodeMap = new HashMap<>();
        }
        return nodeMap;
    }

    /**
     * 清理组织架构缓存
     */
    @Override
    public void clearCache(Long bizId) {
        log.info("清理组织架构缓存");
        // 清理redis缓存的标志，通过标志位判断，是否重新取值
        String key = redisKeyPrefix + cacheKey + bizId;
        // Nothing in memory is removed here. The new token differs from every recorded flag, so
        // the next getNodeMap call for this business in any process sharing the Redis reloads from
        // the database.
        String newFlag = UUID.randomUUID().toString();
        setRedisValue(key, newFlag, NODE_KEY_KEY_PERIOD);
    }
}
