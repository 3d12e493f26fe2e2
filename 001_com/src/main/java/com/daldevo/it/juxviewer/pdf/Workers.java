/*
 * Holds three fixed-size thread pools, created once when the class initialises and shared for the
 * life of the process; callers get them through the accessors, and nothing here shuts them down.
 * Each pool has equal core and maximum size over an unbounded queue, so extra tasks wait in the
 * queue instead of adding threads or being rejected.
 */
package com.daldevo.it.juxviewer.pdf;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The viewer's bounded worker pools. Page rendering gets half the processors,
 * between two and four threads; file loading and printing get two threads
 * each. All pools use daemon threads so shutdown never hangs, and idle
 * threads time out.
 */
public final class Workers {

    /**
     * availableProcessors() / 2, clamped to the range 2 to 4: 8 processors give 4, 2 give 1 raised
     * to 2, and 16 give 8 capped to 4.
     */
    private static final ExecutorService PAGES    = pool("jux-viewer-pages",
            Math.clamp(Runtime.getRuntime().availableProcessors() / 2, 2, 4));
    private static final ExecutorService FILES    = pool("jux-viewer-files", 2);
    private static final ExecutorService PRINTING = pool("jux-viewer-printing", 2);

    private Workers() {
    }

    /**
     * The page-render workers.
     */
    public static ExecutorService pages() {
        return PAGES;
    }

    public static ExecutorService files() {
        return FILES;
    }

    public static ExecutorService printing() {
        return PRINTING;
    }

    private static ExecutorService pool(String name, int size) {
        // Each pool has its own counter, so thread names are numbered from 1 within each pool,
        // e.g. jux-viewer-files-1.
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            // Daemon threads, one step below normal priority.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        };
        // Core equals maximum and the queue is unbounded, so the pool never grows past size; 30
        // seconds is the idle keep-alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                size, size, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        // Even core threads exit after 30 idle seconds, so an idle pool holds no threads and the
        // next task starts a new one.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
