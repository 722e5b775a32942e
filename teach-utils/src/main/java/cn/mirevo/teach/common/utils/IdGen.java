/*
 * Produces increasing numeric business numbers from the clock and a per-millisecond counter. The
 * instance lock guards both fields, so numbers are distinct across calls on the same IdGen.
 */
package cn.mirevo.teach.common.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

/**
 * 业务编号生成器：毫秒时间(yyyyMMddHHmmssSSS) + 4位序号，共21位数字。
 * 同一毫秒内序号递增；序号用完或时钟回拨时借用下一毫秒，所以同一进程内编号不会重复且递增。
 */
@Component
public class IdGen {

    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.systemDefault());

    private static final int MAX_SEQ = 9999;

    private long lastMillis = -1L;

    private int seq;

    public synchronized String getNum() {
        long now = System.currentTimeMillis();
        if (now > lastMillis) {
            lastMillis = now;
            seq = 0;
        } else if (++seq > MAX_SEQ) {
            lastMillis++;
            seq = 0;
        }
        // Prints the 17 timestamp digits in the system zone followed by the zero-padded counter;
        // seq 7 prints as 0007.
        return FORMATTER.format(Instant.ofEpochMilli(lastMillis)) + String.format("%04d", seq);
    }
}
