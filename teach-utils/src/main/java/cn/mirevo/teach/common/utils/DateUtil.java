/*
 * Formats a Date as text in a pattern given by the caller.
 */
package cn.mirevo.teach.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 按给定格式把日期转成文本，如 "yyyy-MM-dd HH:mm"；date 为空时返回 null
     */
    public static String dateToDateString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is made on each call, since its instances are not thread-safe and
        // cannot be shared.
        return new SimpleDateFormat(pattern).format(date);
    }
}
