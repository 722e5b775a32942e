/*
 * Converts a zone-less LocalDateTime to a Date by reading it in the JVM's default time zone, so
 * the result depends on that zone.
 */
package cn.mirevo.teach.common.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class LocalDateTimeUtils {

    /**
     * LocalDateTime 按系统时区转为 Date；为空时返回 null
     */
    public static Date convertDate(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
