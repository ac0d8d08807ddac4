// Stand-in for net.minecraft.Util (outside code that cannot be had here): clock and the shared background worker pool.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    private static final ExecutorService BACKGROUND_EXECUTOR = makeExecutor("Main");

    private Util() {
    }

    /** Daemon fork-join workers named "Worker-NAME-n", one fewer than the processors (1 to 255). */
    private static ExecutorService makeExecutor(String name) {
        int threads = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255));
        // Worker exceptions get no handler here (null), while the game's pool passes them to its
        // own uncaught-exception handler.
        return new ForkJoinPool(threads, pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName("Worker-" + name + "-" + WORKER_COUNT.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }, null, true);
    }

    public static ExecutorService m_183991_() {
        return BACKGROUND_EXECUTOR;
    }

    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long m_137569_() {
        return System.nanoTime();
    }

    public static long m_137574_() {
        return System.currentTimeMillis();
    }
}
