/*
 * Periodically logs the state of registered thread pools and of the Hikari connection pool. Any
 * code can register a pool through the static addToMonitor, which adds it to a shared static list.
 * After the bean is constructed, print() adds the monitor's own scheduler to that list and
 * schedules a repeating task on it. Each run walks the list, then logs the connection counts. On
 * destroy, the scheduler and every registered pool are shut down and the list is emptied.
 */
package cn.mirevo.teach.common.utils;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 打印线程池信息
 *
 */
@Component
public class ThreadPoolMonitorUtils {

    /**
     * The logger is named, not per class, so its output can be routed by that name.
     */
    private static final Logger log = LoggerFactory.getLogger("threadPoolMonitorLog");

    @Autowired
    private HikariDataSource hikariDataSource;

    /**
     * It has one thread, so runs never overlap. Its NamedThreadFactory is what lets
     * printThreadPoolStatus log this scheduler too.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1,
                    new NamedThreadFactory("ThreadPoolMoniter"));

    /**
     * Copy-on-write lets addToMonitor add from any thread while the task iterates, without
     * ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<ThreadPoolExecutor> toPrintThreadPools = new CopyOnWriteArrayList<>();

    @PostConstruct
    public void print() {
        // The cast holds because newScheduledThreadPool returns a ScheduledThreadPoolExecutor,
        // which is a ThreadPoolExecutor.
        toPrintThreadPools.add((ScheduledThreadPoolExecutor) executorService);
        Runnable printTask = () -> {
            for (ThreadPoolExecutor threadPool : toPrintThreadPools) {
                printThreadPoolStatus(threadPool);
            }
            dataSourcePoolMonitor();
        };
        // The first run is after 30 seconds, then each run starts 10 seconds after the previous
        // one ends. An exception escaping the task stops all later runs.
        executorService.scheduleWithFixedDelay(printTask, 30, 10, TimeUnit.SECONDS);
    }

    private void dataSourcePoolMonitor() {
        HikariPoolMXBean hikariPoolMXBean = hikariDataSource.getHikariPoolMXBean();
        // The MXBean is null while the pool has not started, so that run logs only thread pools.
        if (hikariPoolMXBean == null) {
            return;
        }
        int activeConnections = hikariPoolMXBean.getActiveConnections();
        int idleConnections = hikariPoolMXBean.getIdleConnections();
        int totalConnections = hikariPoolMXBean.getTotalConnections();
        int threadsAwaitingConnection = hikariPoolMXBean.getThreadsAwaitingConnection();
        log.info("hikariPool: activeConnections:{}, idleConnections:{}, threadsAwaitingConnection:{}, "
                + "totalConnections:{}",
                activeConnections, idleConnections, threadsAwaitingConnection, totalConnections);
    }


    /**
     * Pools without a NamedThreadFactory, or whose prefix is blank, are skipped.
     * ThreadPoolExecutor.toString() supplies the state, the pool and active sizes, and the queued
     * and completed counts.
     */
    private void printThreadPoolStatus(ThreadPoolExecutor tpe) {
        String threadFactoryNamePrefix = "";
        ThreadFactory threadFactory = tpe.getThreadFactory();
        if (threadFactory instanceof NamedThreadFactory) {
            NamedThreadFactory namedThreadFactory = (NamedThreadFactory) threadFactory;
            threadFactoryNamePrefix = namedThreadFactory.getNamePrefix();
        }
        if (StringUtils.isBlank(threadFactoryNamePrefix)) {
            return;
        }
        log.info("线程池: {}{}", threadFactoryNamePrefix, tpe.toString());
    }

    public static void addToMonitor(ExecutorService executorService) {
        try {
            // Other ExecutorService types are ignored without a log. A pool added twice is logged
            // twice per run.
            if (executorService instanceof ThreadPoolExecutor) {
                toPrintThreadPools.add((ThreadPoolExecutor) executorService);
            }
        } catch (Exception e) {
            log.error("addToMonter error", e);
        }
    }

    @PreDestroy
    public void destroy() {
        executorService.shutdown();
        // This also shuts down pools owned by whoever registered them.
        toPrintThreadPools.stream().forEach(ThreadPoolExecutor::shutdown);
        toPrintThreadPools.clear();
        log.info("monitor destroy success");
    }

}
