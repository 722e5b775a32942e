/*
 * Provides a Redis lock: lock writes the key with SET NX and an expiry, retrying with sleeps until
 * it succeeds or gives up with a BusinessException, and records the written value in a per-thread
 * map. unlock takes that value back out of the map and deletes the key through a
 * compare-and-delete script, so a key whose value has since changed is left in place. Because the
 * map is thread-local, unlock acts only on the thread that called lock; on other threads it
 * returns without touching Redis.
 */
package cn.mirevo.teach.common.utils;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.stereotype.Component;

/**
 * 通过Redis实现的分布式锁
 */
@Component
public class RedisDistributedLock {
    private final static Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);

    /**
     * 值相同才删除，比较和删除在 Redis 中一步完成
     */
    private final static byte[] UNLOCK_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end".getBytes();

    /**
     * 当前线程持有的锁：加锁的key -> 写入的值，unlock 只删除仍是这个值的锁
     */
    private final ThreadLocal<Map<String, String>> owners = ThreadLocal.withInitial(HashMap::new);

    /**
     * Used only for its connection factory; lock and unlock take raw connections from it.
     */
    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    /**
     * Prefixed to every key in both lock and unlock, so callers pass the same unprefixed key to
     * each.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;

    /***
     * @param redisDBIndex redis的业务DB index
     */
    @Value("${spring.redis.database}")
    private int redisDBIndex;

    /**
     * 获取锁方法，重试次数用尽或等待中被中断，仍未获取到锁时抛出业务异常
     * @param key 加锁redis的key值
     * @param value 锁的值，为空时用随机值；同一线程以同一key调用unlock时，只释放仍是这个值的锁
     * @param retry 加锁重试次数
     * @param expireSecs 锁的过期时间（秒）
     * @param sleepMills 加锁休眠时间
     */
    public void lock(String key, String value, final int retry, long expireSecs, long sleepMills) {
        String lock = redisPrefix + key;
        String owner = StringUtils.isEmpty(value) ? UUID.randomUUID().toString() : value;
        log.debug("RedisDistributedLock.lock.key:{}, retry:{}, expireSecs:{}, sleepMills:{}", lock, retry, expireSecs, sleepMills);

        // Raw connection from the factory; select switches it to the configured database index
        // before the SET and the script run on it, and the finally block returns it on every path.
        RedisConnection connection = redisTemplate.getConnectionFactory().getConnection();
        try {
            connection.select(redisDBIndex);
            int retryCount = 0;
            // 循环加锁
            while (!connection.set(lock.getBytes(), owner.getBytes(), Expiration.seconds(expireSecs), RedisStringCommands.SetOption.SET_IF_ABSENT)) {
                if (retry <= NumberUtils.INTEGER_ZERO) {
                    log.error("RedisDistributedLock. get lock failed, lock.key:{}, retry:{}, retryCount:{}", lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
                //走到这里说明加锁失败，尝试等待指定时间后，再次进入循环再次加锁
                if (retryCount > retry) {
                    log.error("RedisDistributedLock.lock.key:{}, retry:{}, retryCount:{}", lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                } else {
                    retryCount++;
                    //当前线程进入休眠
                    Thread.sleep(sleepMills);
                    log.debug("RedisDistributedLock.lock.key:{}, retry:{}, sleepCount:{}", lock, retry, retryCount);
                }
            }
            // Recorded only after success; a later lock on the same key from this thread replaces
            // the stored value.
            owners.get().put(lock, owner);
            log.debug("RedisDistributedLock. get lock succss.key:{}, retry:{}, sleepCount:{}", lock, retry, retryCount);
        } catch (InterruptedException e) {
            log.error("RedisDistributedLock.lock:{}, e:{}", lock, ExceptionUtils.getStackTrace(e));
            // 等待中被中断时锁未到手：只删自己的值，不动别人持有的锁；恢复中断状态并按加锁失败处理
            connection.eval(UNLOCK_SCRIPT, ReturnType.INTEGER, 1, lock.getBytes(), owner.getBytes());
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        } finally {
                //释放连接
                RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
                log.debug("RedisDistributedLock.lock release connection success");
        }
    }

    /**
     * 释放锁，只释放当前线程加锁时写入的值仍在的锁
     */
    public void unlock(String key) {
        RedisConnection connection = null;
        String lock = redisPrefix + key;
        // The entry is removed before any Redis call, so even a failed release leaves no record on
        // this thread, and a second unlock returns early.
        String owner = owners.get().remove(lock);
        if (owner == null) {
            return;
        }
        try {
            connection = redisTemplate.getConnectionFactory().getConnection();
            connection.select(redisDBIndex);
            connection.eval(UNLOCK_SCRIPT, ReturnType.INTEGER, 1, lock.getBytes(), owner.getBytes());
            log.debug("unlock.key:{} success", key);
        } catch (Exception e) {
            log.error("RedisDistributedLock.unlock:{}, e:{}", key, ExceptionUtils.getStackTrace(e));
            // After a failure the script is tried once more on the same connection; an exception
            // from this second try is not caught here.
            if (connection != null) {
                connection.eval(UNLOCK_SCRIPT, ReturnType.INTEGER, 1, lock.getBytes(), owner.getBytes());
                log.debug("RedisDistributedLock.unlock:success:key:{}", key);
            }
        } finally {
            if (connection != null) {
                RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
                log.debug("RedisDistributedLock.unlock release connection success");
            }
        }
    }

}
