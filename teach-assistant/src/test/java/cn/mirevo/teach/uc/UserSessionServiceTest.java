/*
 * Integration tests of UserSessionService and of LoginUtils' session handling, run against a mock
 * servlet request bound to the thread. newBizAdmin creates a business to get an admin login and
 * plain password, and request binds a new MockHttpServletRequest on a chosen session so that code
 * reading the current request sees it. The first test signs in by password, stores the account in
 * the session and the current user in Redis, restores that user on a later request and removes it
 * again. The second test drives the captcha check from session attributes. endRequest clears the
 * login thread-locals and the bound request after each test.
 */
package cn.mirevo.teach.uc;

import static org.assertj.core.api.Assertions.assertThat;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.permission.service.UserService;
import cn.mirevo.teach.permission.utils.LoginBeanUtil;
import cn.mirevo.teach.uc.dto.req.BizReqDto;
import cn.mirevo.teach.uc.dto.resp.BizAddRespDto;
import cn.mirevo.teach.uc.service.BizService;
import cn.mirevo.teach.uc.service.UserSessionService;
import cn.mirevo.teach.uc.service.impl.UserSessionServiceImpl.KaptchaState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class UserSessionServiceTest extends TeachTestBase {

    @Autowired
    private UserSessionService userSessionService;
    @Autowired
    private BizService bizService;
    @Autowired
    private UserService userService;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    /**
     * Prefix at the start of every Redis login key built in the test.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Resetting the request attributes unbinds the mock request, so a later test on this thread
     * cannot see its session.
     */
    @AfterEach
    void endRequest() {
        LoginUtils.currentUser.remove();
        LoginUtils.clearThreadLocalCurrentUserBusinessCustomerId();
        RequestContextHolder.resetRequestAttributes();
    }

    /** A new business made through BizService; returns its admin account and plain password. */
    private BizAddRespDto newBizAdmin() {
        // The business is created with a placeholder operator of id 1, who is removed again so
        // each test starts with no current user.
        CurrentUserInfo operator = new CurrentUserInfo();
        operator.setId(1L);
        LoginUtils.setCurrentUser(operator);
        BizReqDto req = new BizReqDto();
        req.setName("session" + System.nanoTime());
        BizAddRespDto admin = bizService.add(req);
        LoginUtils.currentUser.remove();
        return admin;
    }

    /** Binds a request on the given session to this thread, as request handling does. */
    private MockHttpServletRequest request(MockHttpSession session) {
        // Each call makes a fresh request object; only the session is shared, as between two real
        // requests of one browser.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    @Test
    void passwordSignInKeepsTheUserInRedisForLaterRequests() {
        BizAddRespDto admin = newBizAdmin();
        User user = userSessionService.authenticationUser(admin.getUserName(), admin.getPassword());
        assertThat(user).isNotNull();
        assertThat(user.getMobile()).isEqualTo(admin.getUserName());
        // A wrong password gives null and not an exception.
        assertThat(userSessionService.authenticationUser(admin.getUserName(), admin.getPassword() + "x")).isNull();
        // An unknown login name also gives null.
        assertThat(userSessionService.authenticationUser(admin.getUserName() + "x", admin.getPassword())).isNull();

        // signing in: the account goes into the session, the current user into Redis
        MockHttpSession session = new MockHttpSession();
        request(session);
        // The account goes under the session attribute that LocalAccountDto's own doc names, and
        // initUser, which gets no request argument, then works from the request bound just above.
        session.setAttribute("LOGIN_ACCOUNT_DTO", LoginBeanUtil.user2LocalAccountDto(user));
        LoginUtils.initUser(redisTemplate, redisKeyPrefix);
        assertThat(LoginUtils.getCurrentUserId()).isEqualTo(user.getId());
        assertThat(LoginUtils.getCurrentUserBusinessCustomerId()).isEqualTo(user.getBizId());
        // The key joins the prefix, the session id, a fixed marker and the login name, so it is
        // distinct for each session and account.
        String key = redisKeyPrefix + session.getId() + "skynet_LOGIN_KEY_" + admin.getUserName();
        assertThat(redisTemplate.hasKey(key)).isTrue();

        // a later request on the same session finds the user in Redis and can act as him
        LoginUtils.currentUser.remove();
        LoginUtils.clearThreadLocalCurrentUserBusinessCustomerId();
        MockHttpServletRequest later = request(session);
        // initCurrentUser restores the user from Redis through the later request's session.
        LoginUtils.initCurrentUser(later, redisTemplate, redisKeyPrefix);
        CurrentUserInfo current = LoginUtils.getCurrentUser();
        assertThat(current.getId()).isEqualTo(user.getId());
        assertThat(current.getBizId()).isEqualTo(user.getBizId());
        assertThat(current.getLoginName()).isEqualTo(admin.getUserName());
        // The restored user is enough for a UserService call that checks his own password.
        assertThat(userService.verifyPassword(admin.getPassword()).getCorrect()).isTrue();

        // signing out removes it, so the next request has no user
        LoginUtils.deleteCurrentUser(later, redisTemplate, redisKeyPrefix);
        // The thread-local is cleared too, because deleteCurrentUser is not relied on to clear it
        // and a stale user would hide the result.
        LoginUtils.currentUser.remove();
        LoginUtils.initCurrentUser(request(session), redisTemplate, redisKeyPrefix);
        // With the Redis entry gone, a new request on the same session restores no user.
        assertThat(LoginUtils.getCurrentUser()).isNull();
    }

    @Test
    void captchaIsAskedForAfterThreeFailures() {
        MockHttpSession session = new MockHttpSession();
        request(session);
        // With no fail-count attribute in the session, the count is zero.
        assertThat(userSessionService.fetchKaptchaFailTimes()).isZero();
        // fetchKaptchaFailTimes reads this session attribute as it stands.
        session.setAttribute("user_login_fail_time", 4);
        assertThat(userSessionService.fetchKaptchaFailTimes()).isEqualTo(4);

        // up to three failures no captcha is needed
        assertThat(userSessionService.authenticationKaptcha(3, null)).isEqualTo(KaptchaState.OK);
        // At four failures a captcha is needed, and with no kaptchaText in the session the result
        // is MISS.
        assertThat(userSessionService.authenticationKaptcha(4, "aB3d")).isEqualTo(KaptchaState.MISS);
        session.setAttribute("kaptchaText", "Ab3D");
        // A blank answer is MISS, not ERROR, even with a captcha stored.
        assertThat(userSessionService.authenticationKaptcha(4, " ")).isEqualTo(KaptchaState.MISS);
        // The match ignores case: "aB3d" is accepted against the stored "Ab3D".
        assertThat(userSessionService.authenticationKaptcha(4, "aB3d")).isEqualTo(KaptchaState.OK);
        // A differing character gives ERROR.
        assertThat(userSessionService.authenticationKaptcha(4, "aB3e")).isEqualTo(KaptchaState.ERROR);
    }
}
