/*
 * Reads the HTTP session of the request bound to the current thread through Spring's
 * RequestContextHolder, and exposes its id and the LOGIN_ACCOUNT_DTO attribute.
 */
package cn.mirevo.teach.common.utils;

import cn.mirevo.teach.common.dto.LocalAccountDto;

import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionUtil {

    /**
     * Must run on a thread with servlet request attributes bound; HttpServletRequest.getSession()
     * without arguments creates a session when the request has none.
     */
    public static HttpSession getSession() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getSession();
    }

    /**
     * 获得当前session关联的sessionCookie（根据sessionCookie区别登录用户）
     */
    public static String getSessionCookie() {
        // Returns the session id itself, which is what tells logged-in users apart in LoginUtils'
        // session-form cache keys.
        String sessionCookie = null;
        HttpSession httpSession = SessionUtil.getSession();
        if (Objects.nonNull(httpSession)) {
            sessionCookie = httpSession.getId();
        }
        return sessionCookie;
    }

    /**
     * 获得当前session关联的登录用户名
     */
    public static String getLoginAccountName() {
        // The account's mobile number serves as the login name; the result is null when the
        // attribute is absent.
        String name = null;
        HttpSession httpSession = SessionUtil.getSession();
        if (Objects.nonNull(httpSession)) {
            LocalAccountDto  accountDto = (LocalAccountDto) httpSession.getAttribute("LOGIN_ACCOUNT_DTO");
            if (Objects.nonNull(accountDto)) {
                name = accountDto.getMobile();
            }
        }
        return name;
    }

    public static LocalAccountDto getAccountDto() {
        LocalAccountDto accountDto = null;
        HttpSession httpSession = SessionUtil.getSession();
        if (Objects.nonNull(httpSession)) {
            accountDto = (LocalAccountDto) httpSession.getAttribute("LOGIN_ACCOUNT_DTO");
        }
        return accountDto;
    }

}
