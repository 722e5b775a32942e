/*
 * Creates threads named from a fixed prefix and a counter, for use by executors.
 */
package cn.mirevo.teach.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带名称前缀的线程工厂，线程名为 前缀-序号
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String namePrefix;

    private final AtomicInteger threadNum = new AtomicInteger(1);

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement gives each thread a distinct number starting at 1, even under concurrent
        // calls.
        Thread thread = new Thread(runnable, namePrefix + "-" + threadNum.getAndIncrement());
        // Daemon threads do not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        return thread;
    }

    public String getNamePrefix() {
        return namePrefix;
    }
}
