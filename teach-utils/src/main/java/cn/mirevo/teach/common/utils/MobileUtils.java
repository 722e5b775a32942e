/*
 * Checks whether a string is a mainland China mobile number; null, spaces or any extra character
 * fail the full match.
 */
package cn.mirevo.teach.common.utils;

import java.util.regex.Pattern;

public class MobileUtils {

    /** 中国大陆手机号：1开头，第二位3-9，共11位 */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE_PATTERN.matcher(mobile).matches();
    }
}
