/*
 * Integration tests against a running Redis. They restore the current staff user and student from
 * cached login entries into thread-local state and read the request token from headers or
 * parameters. They also check that both lock helpers refuse a second holder and never release a
 * key that someone else now holds. Every key is written under one prefix, which the cleanup after
 * each test deletes along with the thread locals.
 */
package cn.mirevo.teach.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.dto.CurrentUserInfo;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The context holds only the Redis beans and RedisDistributedLock; the prefix property is what the
 * lock puts in front of its keys, as the hasKey checks on PREFIX + key show.
 */
@SpringJUnitConfig(classes = {RedisTestConfig.class, RedisDistributedLock.class})
@TestPropertySource(properties = {"spring.redis.key.prefix=" + RedisLoginAndLockTest.PREFIX, "spring.redis.database=0"})
class RedisLoginAndLockTest {

    static final String PREFIX = "teach-utils-test:";

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private RedisDistributedLock distributedLock;

    @AfterEach
    void cleanUp() {
        // Test methods may run one after another on the same thread, so a user or student left in
        // a thread local would leak into the next test.
        LoginUtils.currentUser.remove();
        LoginUtils.clearThreadLocalCurrentUserBusinessCustomerId();
        StudentLoginUtils.currentStudent.remove();
        // Deleting by pattern also removes locks and login entries left behind when an assertion
        // fails.
        Set<String> keys = redisTemplate.keys(PREFIX + "*");
        if (keys != null && !keys.isEmpty()) {
            redisTemplate.delete(keys);
        }
    }

    @Test
    void appTokenRequestLoadsCurrentUserFromRedisAndLogoutRemovesIt() {
        String token = UUID.randomUUID().toString();
        String key = LoginUtils.buildAppReqTokenKey(PREFIX, token);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(7L);
        user.setBizId(3L);
        user.setBusinessCustomerId(3L);
        // Caches the user under the key LoginUtils derives from prefix and token, which is where
        // initCurrentUser looks.
        redisTemplate.opsForValue().set(key, user);

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("req-source", "app");
        request.addHeader("req-token", token);
        LoginUtils.initCurrentUser(request, redisTemplate, PREFIX);

        assertEquals(7L, LoginUtils.getCurrentUserId());
        assertEquals(3L, LoginUtils.getCurrentUser().getBizId());
        assertEquals(3L, LoginUtils.getCurrentUserBusinessCustomerId());
        // the entry is written back with the 6-hour TTL
        assertTrue(redisTemplate.getExpire(key) > 6 * 60 * 60 - 60);

        LoginUtils.deleteCurrentUser(request, redisTemplate, PREFIX);
        assertFalse(redisTemplate.hasKey(key));
    }

    @Test
    void studentIsRejectedWithoutCacheThenRestoredFromRedisByToken() {
        String prefix = PREFIX + "stu:";
        String token = UUID.randomUUID().toString();

        // With no cached entry and a null login object there is nothing to restore, so init fails
        // with NO_LOGIN and leaves the current student unset.
        BusinessException notLoggedIn = assertThrows(BusinessException.class,
                () -> StudentLoginUtils.initCurrentStudent(redisTemplate, prefix, token, null));
        assertSame(CommonErrorCode.NO_LOGIN, notLoggedIn.getErrorCode());
        assertNull(StudentLoginUtils.getCurrentStudent());

        CurrentStudentInfo login = new CurrentStudentInfo();
        login.setId(11L);
        login.setBizId(3L);
        login.setMobile("13800000000");
        // A non-null login object is stored under the token and becomes the current student.
        StudentLoginUtils.initCurrentStudent(redisTemplate, prefix, token, login);
        assertEquals(11L, StudentLoginUtils.getCurrentStudentId());

        // a later request carries only the token
        StudentLoginUtils.currentStudent.remove();
        StudentLoginUtils.initCurrentStudent(redisTemplate, prefix, token, null);
        // The restored object is a deserialized copy rather than login itself, and it carries the
        // token even though login never had one set.
        CurrentStudentInfo restored = StudentLoginUtils.getCurrentStudent();
        assertNotSame(login, restored);
        assertEquals(11L, restored.getId());
        assertEquals(3L, restored.getBizId());
        assertEquals("13800000000", restored.getMobile());
        assertEquals(token, restored.getToken());
    }

    @Test
    void tokenHeaderWinsOverParameter() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("req-token", "from-param");
        request.addParameter("req-source", "web");
        // Parameters are read when no header is present, and source "web" does not count as an app
        // request.
        assertEquals("from-param", TokenUtil.getReqToken(request));
        assertFalse(TokenUtil.hasAppReqToken(request));

        request.addHeader("req-token", "from-header");
        // An uppercase "APP" still counts as app, so the source comparison ignores case.
        request.addHeader("req-source", "APP");
        assertEquals("from-header", TokenUtil.getReqToken(request));
        assertTrue(TokenUtil.hasAppReqToken(request));
    }

    @Test
    void distributedLockRejectsSecondHolderUntilReleased() throws Exception {
        String key = "lock:" + UUID.randomUUID();
        distributedLock.lock(key, "", 0, 30, 10);

        // The second attempt runs on a pool thread and returns its Throwable instead of throwing
        // it, so the assertion can check the type.
        CompletableFuture<Throwable> other = CompletableFuture.supplyAsync(() -> {
            try {
                distributedLock.lock(key, "", 2, 30, 10);
                return null;
            } catch (Throwable e) {
                return e;
            }
        });
        assertTrue(other.get() instanceof BusinessException);

        distributedLock.unlock(key);
        // Once the key is released, another thread can take it; get() rethrows any failure from
        // that attempt.
        CompletableFuture.runAsync(() -> distributedLock.lock(key, "", 0, 30, 10)).get();
        distributedLock.unlock(key);
    }

    @Test
    void distributedLockNeverFreesAnotherHoldersLock() throws Exception {
        String key = "lock:" + UUID.randomUUID();
        distributedLock.lock(key, "", 0, 30, 10);

        // a waiter interrupted between attempts does not get the lock and leaves the holder's one
        Object[] seen = new Object[2];
        // Results go into seen because the lambda can capture only effectively final locals.
        Thread waiter = new Thread(() -> {
            try {
                distributedLock.lock(key, "", 1, 30, 30000);
            } catch (Throwable e) {
                seen[0] = e;
            }
            seen[1] = Thread.currentThread().isInterrupted();
        });
        waiter.start();
        // The pause lets the waiter start waiting, so the interrupt arrives while it is blocked on
        // the held key.
        Thread.sleep(1000);
        waiter.interrupt();
        waiter.join();
        assertTrue(seen[0] instanceof BusinessException, "lock returned after interrupt");
        // The thread's interrupt flag must still be set after lock gives up.
        assertEquals(true, seen[1]);
        assertTrue(redisTemplate.hasKey(PREFIX + key));

        // the lock expired and another holder took the key
        redisTemplate.opsForValue().set(PREFIX + key, "other");
        // The original holder's unlock must leave the other holder's value in place.
        distributedLock.unlock(key);
        assertEquals("other", redisTemplate.opsForValue().get(PREFIX + key));
    }

    @Test
    void redisLockUtilKeepsALockTakenJustBeforeRelease() {
        String key = PREFIX + "lock-util:" + UUID.randomUUID();
        // the lock expires and another holder takes it right before the release reaches Redis
        RedisTemplate<String, Object> racing = new RedisTemplate<String, Object>() {
            @Override
            public Boolean delete(String k) {
                // Both release paths are raced: the key is overwritten with "other" before a plain
                // delete and before the release script runs, so only a compare-and-delete inside
                // one script call keeps it.
                redisTemplate.opsForValue().set(k, "other");
                return super.delete(k);
            }

            @Override
            public <T> T execute(RedisScript<T> script, List<String> keys, Object... args) {
                redisTemplate.opsForValue().set(key, "other");
                return super.execute(script, keys, args);
            }
        };
        // It uses the same factory and string keys as the injected template and keeps the default
        // JDK value serializer, so both read the same entries; afterPropertiesSet must run before
        // use.
        racing.setConnectionFactory(redisTemplate.getConnectionFactory());
        racing.setKeySerializer(new StringRedisSerializer());
        racing.afterPropertiesSet();
        // The template is static state in RedisLockUtil and stays in force for later calls, so the
        // next test sets its own before locking.
        RedisLockUtil.setRedisTemplate(racing);

        // tryLock returns the value it stored for this holder, or null when the key is already
        // taken.
        String value = RedisLockUtil.tryLock(key, 30, 1);
        assertNotNull(value);
        assertFalse(RedisLockUtil.unlock(key, value));
        assertEquals("other", redisTemplate.opsForValue().get(key));
    }

    @Test
    void redisLockUtilOnlyTheHolderReleases() {
        RedisLockUtil.setRedisTemplate(redisTemplate);
        String key = PREFIX + "lock-util:" + UUID.randomUUID();

        String value = RedisLockUtil.tryLock(key, 30, 1);
        assertNotNull(value);
        assertNull(RedisLockUtil.tryLock(key, 30, 2, 10));
        // A value that does not match the stored one releases nothing and returns false.
        assertFalse(RedisLockUtil.unlock(key, "someone-else"));

        assertTrue(RedisLockUtil.unlock(key, value));
        String next = RedisLockUtil.tryLock(key, 30, 1);
        assertNotNull(next);
        assertTrue(RedisLockUtil.unlock(key, next));
    }
}
