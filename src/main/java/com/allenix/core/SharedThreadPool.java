package com.allenix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 共享线程池 - 地形生成工作循环与 NBT 落盘共用。
 * <p>
 * 服务器停止时关闭；下一次服务器启动时重新创建。
 */
public final class SharedThreadPool {

    private static final int THREAD_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final AtomicInteger THREAD_ID = new AtomicInteger(0);

    private static ExecutorService executor;

    private SharedThreadPool() {}

    public static int getThreadCount() {
        return THREAD_COUNT;
    }

    /**
     * 获取线程池（已关闭或尚未创建时新建）。
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(THREAD_COUNT, r -> {
                Thread t = new Thread(r, "AlleNix-Worker-" + THREAD_ID.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }

    public static void submit(Runnable task) {
        getExecutor().submit(task);
    }

    /**
     * 关闭线程池：已提交的任务执行完毕，不再接收新任务。
     */
    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }
}
