/*
 * Keeps the logged-in user and that user's business customer id in inheritable thread-locals,
 * filled from a Redis cache or from the HTTP session. Cache keys come either from an app request
 * token or from the session id plus the account's mobile number. Each write sets a six-hour
 * expiry, so reading and rewriting an entry extends it. Callers run initCurrentUser, initUser or
 * setUser before the getters, and hasLoginNeedless decides from annotations whether a handler can
 * skip that step.
 */
package cn.mirevo.teach.common.utils;

import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.dto.LocalAccountDto;

import com.kuaike.common.annotation.LoginNeedless;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;

/**
 * 登录相关流程
 *
 */
@Component
public class LoginUtils {
    private static final Logger log = LoggerFactory.getLogger(LoginUtils.class);

    /** 当前登录用户信息 */
    public static final ThreadLocal<CurrentUserInfo> currentUser = new InheritableThreadLocal<>();
    /** 当前登录用户所属的业务客户id */
    public static final ThreadLocal<Long> currentBusinessCustomerId = new InheritableThreadLocal<>();


    public static void setCurrentUser(CurrentUserInfo user) {
        currentUser.set(user);
    }

    public static CurrentUserInfo getCurrentUser() {
        return currentUser.get();
    }

    /**
     * Returns null when no user has been set on this thread, instead of throwing.
     */
    public static Long getCurrentUserId() {
        CurrentUserInfo loginUser = currentUser.get();
        if (loginUser != null) {
            return loginUser.getId();
        }
        return null;
    }

    public static void setCurrentUserBusinessCustomerId(Long businessCustomerId) {
        currentBusinessCustomerId.set(businessCustomerId);
    }

    public static Long getCurrentUserBusinessCustomerId() {
        return currentBusinessCustomerId.get();
    }

    /**
     * Removes only the business customer id; currentUser keeps its value on this thread.
     */
    public static void clearThreadLocalCurrentUserBusinessCustomerId() {
        currentBusinessCustomerId.remove();
    }

    private static Object deleteRedisValue(RedisTemplate<String, Object> redisTemplate, String key) {
        return redisTemplate.delete(key);
    }

    private static Object getRedisValue(RedisTemplate<String, Object> redisTemplate, String key) {
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        return valueOperations.get(key);
    }

    /**
     * Writes with a fixed 21600-second (6 × 60 × 60) expiry; a blank key is skipped without
     * writing.
     */
    private static void setRedisValue(RedisTemplate<String, Object> redisTemplate, String key,
            Object value) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        //redis的用户信息缓存6小时，兼容session的用户信息
        valueOperations.set(key, value, 6 * 60 * 60, TimeUnit.SECONDS);
    }

    /**
     * When TokenUtil.hasAppReqToken accepts the request, the key is prefix + "APP_REQ_TOKEN:" +
     * the request token, the same form buildAppReqTokenKey builds; otherwise it has the session
     * form: prefix "p:", session id "abc" and mobile "m1" give "p:abcskynet_LOGIN_KEY_m1", and
     * with no account in the session the mobile part becomes the text "null".
     */
    private static String getUserInfoKey(HttpServletRequest req, String redisKeyPrefix) {
        if (TokenUtil.hasAppReqToken(req)) {
            return redisKeyPrefix + "APP_REQ_TOKEN:" + TokenUtil.getReqToken(req);
        }
        String loginName = SessionUtil.getLoginAccountName();
        String cookie = SessionUtil.getSessionCookie();
        return redisKeyPrefix + cookie + String.format("skynet_LOGIN_KEY_%s", loginName);
    }
    /**
     * Session-form key only; it never takes the app-token form, so for token requests it differs
     * from the key initCurrentUser reads.
     */
    private static String getUserInfoKey(String redisKeyPrefix) {
        String loginName = SessionUtil.getLoginAccountName();
        String cookie = SessionUtil.getSessionCookie();
        return redisKeyPrefix + cookie + String.format("skynet_LOGIN_KEY_%s", loginName);
    }

    /**
     * 从redis中获取并初始化当前登录用户信息
     */
    public static void initCurrentUser(HttpServletRequest req, RedisTemplate<String, Object> redisTemplate, String redisKeyPrefix) {
        String key = getUserInfoKey(req, redisKeyPrefix);
        if (StringUtils.isNotBlank(key)) {
            Object user = getRedisValue(redisTemplate, key);
            if (user != null) {
                // A cached CurrentUserInfo is used as it is and written back, which restarts its
                // six-hour expiry.
                if (user instanceof CurrentUserInfo) {
                    CurrentUserInfo baseUser = (CurrentUserInfo)user;
                    setCurrentUser(baseUser);
                    setCurrentUserBusinessCustomerId(baseUser.getBusinessCustomerId());
                    setRedisValue(redisTemplate, key, user);
                } else if (user instanceof LocalAccountDto) {
                    LocalAccountDto localAccountDto = (LocalAccountDto)user;
                    CurrentUserInfo currentUserInfo = new CurrentUserInfo();
                    currentUserInfo.setBizId(localAccountDto.getBizId());
                    currentUserInfo.setId(localAccountDto.getId());
                    setCurrentUser(currentUserInfo);
                    setCurrentUserBusinessCustomerId(localAccountDto.getBizId());
                } else {
                    // Any other cached type leaves both thread-locals as they were.
                    log.error("The user is not front system.");
                }
            }
        }
    }

    /**
     * Builds the user from the session's LOGIN_ACCOUNT_DTO attribute, using bizId for both bizId
     * and businessCustomerId and the mobile as loginName, then caches it under the session-form
     * key. When the attribute is absent, nothing changes.
     */
    public static void initUser(RedisTemplate<String, Object> redisTemplate, String redisKeyPrefix) {
        String key = getUserInfoKey(redisKeyPrefix);
        HttpSession httpSession = SessionUtil.getSession();
        if (Objects.nonNull(httpSession)) {
            LocalAccountDto accountDto = (LocalAccountDto) httpSession.getAttribute("LOGIN_ACCOUNT_DTO");
            if (Objects.nonNull(accountDto)) {
                CurrentUserInfo baseUser = new CurrentUserInfo();
                baseUser.setBusinessCustomerId(accountDto.getBizId());
                baseUser.setId(accountDto.getId());
                baseUser.setLoginName(accountDto.getMobile());
                baseUser.setBizId(accountDto.getBizId());
                setCurrentUser(baseUser);
                setCurrentUserBusinessCustomerId(baseUser.getBusinessCustomerId());
                setRedisValue(redisTemplate, key, baseUser);
            }
        }
    }
    /**
     * 手动来初始化设置当前登录用户信息
     * @param userInfo 要设置的用户信息
     */
    public static void setUser(CurrentUserInfo userInfo, RedisTemplate<String, Object> redisTemplate, String redisKeyPrefix) {
        // userInfo must be non-null, because its business customer id is read right after; the key
        // always has the session form, even for app-token requests.
        String key = getUserInfoKey(redisKeyPrefix);
        setCurrentUser(userInfo);
        setCurrentUserBusinessCustomerId(userInfo.getBusinessCustomerId());
        setRedisValue(redisTemplate, key, userInfo);
    }

    public static void deleteCurrentUser(HttpServletRequest req, RedisTemplate<String, Object> redisTemplate, String redisKeyPrefix) {
        // Deletes only the Redis entry under the key initCurrentUser reads; the thread-locals stay
        // set.
        String key = getUserInfoKey(req, redisKeyPrefix);
        if (StringUtils.isNotBlank(key)) {
            deleteRedisValue(redisTemplate, key);
        }
    }

    /**
     * Looks for LoginNeedless on the bean class, then on its direct superclass only, then on the
     * handler method; the first one found gives true, and handlers that are not HandlerMethod give
     * false.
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

    public static String buildAppReqTokenKey(String redisKeyPrefix, String reqToken) {
        return redisKeyPrefix + "APP_REQ_TOKEN:" + reqToken;
    }

}
