/*
 * Reads the request source and token, checking the header first and falling back to the parameter
 * of the same name.
 */
package cn.mirevo.teach.common.utils;

import cn.mirevo.teach.assistant.enums.ReqSource;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class TokenUtil {


    public static String getReqSource(HttpServletRequest request) {
        return StringUtils.defaultIfBlank(request.getHeader("req-source"),
                request.getParameter("req-source"));
    }

    public static String getReqToken(HttpServletRequest request) {
        return StringUtils.defaultIfBlank(request.getHeader("req-token"),
                request.getParameter("req-token"));
    }


    /**
     * The check is true only when the source equals the app constant's name, ignoring case. A
     * missing source gives null, which yields false.
     */
    public static boolean hasAppReqToken(HttpServletRequest request) {
        return StringUtils.equalsIgnoreCase(getReqSource(request), ReqSource.app.name());
    }
}
