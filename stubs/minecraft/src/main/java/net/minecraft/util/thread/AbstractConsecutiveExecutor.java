// Stand-in for net.minecraft.util.thread.AbstractConsecutiveExecutor (outside code that cannot be had here): runs queued tasks one after another on a backing executor.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.util.Util;

public abstract class AbstractConsecutiveExecutor<T extends Runnable> implements TaskScheduler<T>, Runnable {
    private final AtomicReference<Status> status = new AtomicReference<>(Status.SLEEPING);
    private final Queue<T> queue = new ConcurrentLinkedQueue<>();
    private final Executor executor;
    private final String name;

    protected AbstractConsecutiveExecutor(Executor executor, String name) {
        this.executor = executor;
        this.name = name;
    }

    protected boolean isEmpty() {
        return queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void schedule(T task) {
        queue.add(task);
        registerForExecution();
    }

    @Override
    public void close() {
        status.set(Status.CLOSED);
    }

    /** Runs one task; false if the queue was empty. */
    private boolean pollTask() {
        if (status.get() != Status.RUNNING) return false;
        T task = queue.poll();
        if (task == null) return false;
        Util.runNamed(task, name);
        return true;
    }

    private void setSleeping() {
        status.compareAndSet(Status.RUNNING, Status.SLEEPING);
    }

    /** Runs one task, then hands itself back to the executor if more are waiting. */
    @Override
    public void run() {
        try {
            pollTask();
        } finally {
            setSleeping();
            registerForExecution();
        }
    }

    private void registerForExecution() {
        if (!queue.isEmpty() && status.compareAndSet(Status.SLEEPING, Status.RUNNING)) {
            try {
                executor.execute(this);
            } catch (RejectedExecutionException e) {
                setSleeping();
            }
        }
    }

    @Override
    public String toString() {
        return name + " " + status.get() + " " + queue.isEmpty();
    }

    private enum Status {
        SLEEPING, RUNNING, CLOSED
    }
}
