/*
 * Keeps the current student in an inheritable thread-local, loaded from Redis under the key prefix
 * + token or taken from a caller-supplied object. It caches the student with a 12-hour expiry that
 * each successful lookup restarts. A missing cache entry with no supplied student ends in a
 * NO_LOGIN BusinessException, and hasLoginNeedless applies the same annotation check as
 * LoginUtils.
 */
package cn.mirevo.teach.common.utils;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;

import com.kuaike.common.annotation.LoginNeedless;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;

/**
 * 学员登录相关流程
 */
@Component
public class StudentLoginUtils {
    private static final Logger log = LoggerFactory.getLogger(StudentLoginUtils.class);

    /** 当前登录学员信息 */
    public static final ThreadLocal<CurrentStudentInfo> currentStudent = new InheritableThreadLocal<>();

    public static void setCurrentStudent(CurrentStudentInfo student) {
        currentStudent.set(student);
    }

    public static CurrentStudentInfo getCurrentStudent() {
        return currentStudent.get();
    }

    /**
     * Returns null when no student has been set on this thread.
     */
    public static Long getCurrentStudentId() {
        CurrentStudentInfo studentInfo = currentStudent.get();
        if (studentInfo != null) {
            return studentInfo.getId();
        }
        return null;
    }

    private static Object deleteRedisValue(RedisTemplate<String, Object> redisTemplate, String key) {
        return redisTemplate.delete(key);
    }

    private static Object getRedisValue(RedisTemplate<String, Object> redisTemplate, String key) {
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        return valueOperations.get(key);
    }

    /**
     * Expiry is 43200 seconds (12 × 60 × 60); a blank key writes nothing.
     */
    private static void setRedisValue(RedisTemplate<String, Object> redisTemplate, String key,
            Object value) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        //redis的用户信息缓存12小时，兼容session的用户信息
        valueOperations.set(key, value, 12 * 60 * 60, TimeUnit.SECONDS);
    }

    /**
     * 从redis中获取并初始化当前登录用户信息
     */
    public static void initCurrentStudent(RedisTemplate<String, Object> redisTemplate, String redisKeyPrefix, String token, CurrentStudentInfo studentInfo) {
        // A blank token returns without touching the thread-local or Redis, and without throwing.
        if (StringUtils.isBlank(token)) {
            log.info("initCurrentStudent, token is blank");
            return;
        }
        String key = redisKeyPrefix + token;
        Object student = getRedisValue(redisTemplate, key);
        // A cached value that is not a CurrentStudentInfo falls through with no thread-local set
        // and no error.
        if (student != null) {
            // For a cached student, the supplied studentInfo overrides only id and mobile, and the
            // token is always set. The same object is then written back, so these changes and a
            // fresh 12-hour expiry reach Redis.
            if (student instanceof CurrentStudentInfo) {
                CurrentStudentInfo cacheStudent = (CurrentStudentInfo)student;
                if (studentInfo != null) {
                    cacheStudent.setId(studentInfo.getId());
                    cacheStudent.setMobile(studentInfo.getMobile());
                }
                cacheStudent.setToken(token);
                setCurrentStudent(cacheStudent);
                setRedisValue(redisTemplate, key, student);
            }
        } else {
            // Nothing cached and nothing supplied means the token matched no student, so the
            // request is rejected as not logged in.
            if (studentInfo == null) {
                log.info("\u6839\u636etoken:{}\u672a\u67e5\u8be2\u5230\u5f53\u524d\u5b66\u5458\u4fe1\u606f", token);
                throw new BusinessException(CommonErrorCode.NO_LOGIN, "\u8bf7\u6c42\u4e0d\u5408\u6cd5");
            }
            // Otherwise the supplied student, tagged with the token, becomes both the thread value
            // and the new cache entry.
            studentInfo.setToken(token);
            setCurrentStudent(studentInfo);
            setRedisValue(redisTemplate, key, studentInfo);
        }
    }

    /**
     * Checks the bean class, then its direct superclass, then the method for LoginNeedless;
     * handlers that are not HandlerMethod give false.
     */
    public static boolean hasLoginNeedless(Object handler) {
        if (!(handler instanceof HandlerMethod)) {
            return false;
        }

        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Class<?> type = handlerMethod.getBeanType();

        LoginNeedless loginNeedless = type.getAnnotation(LoginNeedless.class);
        if (loginNeedless == null) {
            loginNeedless = type.getSuperclass().getAnnotation(LoginNeedless.class);
        }
        if (loginNeedless == null) {
            loginNeedless = handlerMethod.getMethodAnnotation(LoginNeedless.class);
        }
        return loginNeedless != null;
    }
}
