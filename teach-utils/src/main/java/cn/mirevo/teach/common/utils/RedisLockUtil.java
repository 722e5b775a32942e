package cn.mirevo.teach.common.utils;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * setRedisTemplate must be called before any tryLock or unlock, otherwise they throw
 * IllegalStateException.
 */
public class RedisLockUtil {

    private static final Logger logger = LoggerFactory.getLogger(RedisLockUtil.class);

    private static final long DEFAULT_TIMEOUT_SEC = 5L; // 默认锁超时时间，单位为秒
    private static final int DEFAULT_RETRY_TIMES = 3; // 默认重试次数
    private static final long DEFAULT_RETRY_DELAY = 300L; // 默认重试延迟时间，单位为毫秒

    // 值相同才删除，比较和删除在 Redis 中一步完成
    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    /**
     * redisTemplate 是一个用来操作 Redis 的工具类。
     * 这里通过静态方法由调用者注入。
     */
    private static RedisTemplate redisTemplate;

    /**
     * 设置使用redis锁的Bean
     * @param template
     */
    public static void setRedisTemplate(RedisTemplate template) {
        redisTemplate = template;
    }

    /**
     * 使用默认参数尝试获取分布式锁
     *
     * @param lockKey 锁的键名
     * @return 锁的值，用来确保只有持有该锁的线程可以释放锁
     */
    public static String tryLock(String lockKey) {
        return tryLock(lockKey, DEFAULT_TIMEOUT_SEC, DEFAULT_RETRY_TIMES, DEFAULT_RETRY_DELAY);
    }

    /**
     * 尝试获取分布式锁
     *
     * @param lockKey 锁的键名
     * @param timeoutSec 锁的超时时间（秒）
     * @return 锁的值，用来确保只有持有该锁的线程可以释放锁
     */
    public static String tryLock(String lockKey, long timeoutSec) {
        return tryLock(lockKey, timeoutSec, DEFAULT_RETRY_TIMES, DEFAULT_RETRY_DELAY);
    }

    /**
     * 尝试获取分布式锁
     *
     * @param lockKey 锁的键名
     * @param timeoutSec 锁的超时时间（秒）
     * @param retryTimes 尝试获取锁的最大重试次数
     * @return 锁的值，用来确保只有持有该锁的线程可以释放锁
     */
    public static String tryLock(String lockKey, long timeoutSec, int retryTimes) {
        return tryLock(lockKey, timeoutSec, retryTimes, DEFAULT_RETRY_DELAY);
    }

    /**
     * 尝试获取分布式锁
     *
     * @param lockKey 锁的键名
     * @param timeoutSec 锁的超时时间（秒）
     * @param retryTimes 尝试获取锁的最大重试次数
     * @param retryDelay 重试间隔时间（毫秒）
     * @return 锁的值，用来确保只有持有该锁的线程可以释放锁
     */
    public static String tryLock(String lockKey, long timeoutSec, int retryTimes, long retryDelay) {
        if (redisTemplate == null) {
            throw new IllegalStateException("RedisTemplate is not initialized");
        }

        // A fresh UUID per call lets unlock tell this holder apart from any later one.
        String lockValue = UUID.randomUUID().toString(); // 唯一标识这个锁的值

        // retryTimes counts attempts, not retries. 3 gives 3 attempts, each failure followed by a
        // sleep, so about 900 ms at the default 300 ms delay. retryTimes <= 0 makes no attempt and
        // returns null.
        while (retryTimes > 0) {
            // 尝试获取锁
            Boolean success = redisTemplate.opsForValue().setIfAbsent(lockKey, lockValue, timeoutSec, TimeUnit.SECONDS);
            // setIfAbsent with a timeout sets the value and the TTL together. A null reply counts
            // as failure.
            if (Boolean.TRUE.equals(success)) {
                logger.info("Successfully acquired lock for key: {}", lockKey);
                return lockValue;
            }

            logger.info("Failed to acquire lock for key: {}. Retrying... Remaining retries: {}", lockKey, retryTimes - 1);
            retryTimes--;

            // 等待一段时间后重试
            try {
                Thread.sleep(retryDelay); // 等待指定时间
            } catch (InterruptedException e) {
                // An interrupt stops the retries and returns null, with the interrupt flag kept
                // set for the caller.
                Thread.currentThread().interrupt(); // 恢复中断状态
                logger.error("Lock retry was interrupted", e);
                break;
            }
        }

        logger.warn("Failed to acquire lock for key: {} after {} retries", lockKey, DEFAULT_RETRY_TIMES);
        // Callers must check for null before relying on the lock.
        return null; // 如果获取不到锁，返回null
    }

    /**
     * 尝试释放分布式锁
     *
     * @param lockKey 锁的键名
     * @param lockValue 锁的值，只有持有该值的线程才能释放锁
     * @return 是否成功释放锁
     */
    public static boolean unlock(String lockKey, String lockValue) {
        if (redisTemplate == null) {
            throw new IllegalStateException("RedisTemplate is not initialized");
        }

        // 检查锁是否仍被持有，是则删除锁
        // lockValue must be non-null. Only a matching value is deleted, in one script, so a lock that
        // expired and was taken by another holder, even just before the release, is left alone and
        // false is returned.
        Object deleted = redisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(lockKey), lockValue);
        if (Long.valueOf(1L).equals(deleted)) {
            logger.info("Successfully released lock for key: {}", lockKey);
            return true;
        }

        logger.warn("Failed to release lock for key: {}. Lock value mismatch.", lockKey);
        return false;
    }
}
