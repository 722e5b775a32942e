package cn.mirevo.teach.common.utils;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import javax.annotation.Resource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStringCommands;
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

    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;

    /***
     * @param redisDBIndex redis的业务DB index
     */
    @Value("${spring.redis.database}")
    private int redisDBIndex;

    /**
     * 获取锁方法，重试次数用尽仍未获取到锁时抛出业务异常
     * @param key 加锁redis的key值
     * @param retry 加锁重试次数
     * @param expireSecs 锁的过期时间（秒）
     * @param sleepMills 加锁休眠时间
     */
    public void lock(String key, String value, final int retry, long expireSecs, long sleepMills) {
        // The key gets the configured prefix. unlock adds the same prefix, so pass the same key to
        // both.
        String lock = redisPrefix + key;
        log.debug("RedisDistributedLock.lock.key:{}, retry:{}, expireSecs:{}, sleepMills:{}", lock, retry, expireSecs, sleepMills);

        // This is a raw connection from the factory, so the configured database is selected
        // explicitly and the connection is released in finally.
        RedisConnection connection = redisTemplate.getConnectionFactory().getConnection();
        try {
            connection.select(redisDBIndex);
            // SET NX with expiry is one atomic command, so the lock always carries its TTL. retry
            // <= 0 allows a single attempt. Otherwise the loop fails once retryCount exceeds
            // retry: retry=2 gives 4 attempts and 3 sleeps.
            int retryCount = 0;
            // 循环加锁
            while (!connection.set(lock.getBytes(), "".getBytes(), Expiration.seconds(expireSecs), RedisStringCommands.SetOption.SET_IF_ABSENT)) {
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
            log.debug("RedisDistributedLock. get lock succss.key:{}, retry:{}, sleepCount:{}", lock, retry, retryCount);
        } catch (InterruptedException e) {
            log.error("RedisDistributedLock.lock:{}, e:{}", lock, ExceptionUtils.getStackTrace(e));
            connection.del(lock.getBytes());
        } finally {
                //释放连接
                RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
                log.debug("RedisDistributedLock.lock release connection success");
        }
    }

    /**
     * 释放锁
     */
    public void unlock(String key) {
        RedisConnection connection = null;
        String lock = redisPrefix + key;
        try {
            connection = redisTemplate.getConnectionFactory().getConnection();
            // Uses the same prefix and database as lock, otherwise the delete would miss the key.
            connection.select(redisDBIndex);
            connection.del(lock.getBytes());
            log.debug("unlock.key:{} success", key);
        } catch (Exception e) {
            log.error("RedisDistributedLock.unlock:{}, e:{}", key, ExceptionUtils.getStackTrace(e));
            // After a failure, the delete is tried once more on the same connection.
            if (connection != null) {
                connection.del(lock.getBytes());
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
