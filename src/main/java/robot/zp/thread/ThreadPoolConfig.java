/*
 * Provides process-wide static executors: a fixed pool of 4 threads for business tasks and a
 * scheduled pool of 2 for delayed tasks. Neither pool is shut down here.
 */
package robot.zp.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 线程池配置：业务线程池和延时任务线程池
 */
public final class ThreadPoolConfig {

    private static final ExecutorService BUSINESS_THREAD_POOL = Executors.newFixedThreadPool(4);

    private static final ScheduledExecutorService SCHEDULED_THREAD_POOL = Executors.newScheduledThreadPool(2);

    private ThreadPoolConfig() {
    }

    public static ExecutorService getBusinessThreadPool() {
        return BUSINESS_THREAD_POOL;
    }

    /**
     * 延时执行任务
     */
    public static void scheduleDelay(Runnable task, long delay, TimeUnit unit) {
        // The returned future is dropped, so the task cannot be cancelled and any exception it
        // throws is not reported.
        SCHEDULED_THREAD_POOL.schedule(task, delay, unit);
    }
}
