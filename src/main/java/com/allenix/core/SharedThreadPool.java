/*
 * Keeps one fixed-size pool of daemon worker threads in static state, shared by terrain generation
 * and NBT saving. getExecutor builds a new pool whenever none exists or the current one is shut
 * down, so a submit after shutdown starts a fresh pool instead of failing. shutdown never holds
 * the class lock while waiting: it closes and awaits whichever pool is current, then checks again,
 * so a pool created by a worker during the wait is closed and awaited too.
 */
package com.allenix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 共享线程池 - 地形生成工作循环与 NBT 落盘共用。
 * <p>
 * 服务器停止时关闭；下一次服务器启动时重新创建。
 */
public final class SharedThreadPool {

    /**
     * At least two threads even on a single-core host, fixed for the life of the class.
     */
    private static final int THREAD_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Never reset, so thread names keep counting up across pools created after a shutdown.
     */
    private static final AtomicInteger THREAD_ID = new AtomicInteger(0);

    /**
     * Read and replaced only under the class lock, through getExecutor and current.
     */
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
     * 关闭线程池：已提交的任务执行完毕，不再接收新任务；等待其完成（至多 30 秒），以免进程退出时落盘中断。
     */
    public static void shutdown() {
        ExecutorService pool;
        // 等待时不持锁：工作线程落盘时仍要取线程池（已关闭时新建，新建的也关闭并等待）
        while ((pool = current()) != null && !pool.isTerminated()) {
            pool.shutdown();
            try {
                // On a timeout the loop gives up and returns, leaving any unfinished pool running
                // in the background.
                if (!pool.awaitTermination(30, TimeUnit.SECONDS)) return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static synchronized ExecutorService current() {
        return executor;
    }
}
