/*
 * Holds one shared ForkJoinPool for world work off the server thread. The pool has one worker per
 * core minus one, and never fewer than one, and its factory gives each worker a numbered name and
 * makes it a daemon.
 */
package de.calsator.world.port211;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pool for world work that runs off the server thread (the newer API's background executor).
 * Its threads are daemons, so an idle pool never keeps the process alive.
 */
public final class WorldAsync {
    private WorldAsync() {
    }

    /**
     * Counts the workers as they are created, for their names only; it only grows, so a worker the
     * pool creates later gets a new number rather than reusing one.
     */
    private static final AtomicInteger THREADS = new AtomicInteger();

    /** One worker per core but one, at least one. */
    public static final ExecutorService POOL = new ForkJoinPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1),
            pool -> {
                ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                thread.setName("b7-world-async-" + THREADS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            },
            null, false);
}
