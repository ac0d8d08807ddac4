// Stand-in for net.minecraft.util.thread.BlockableEventLoop (outside code that cannot be had here): a thread's queue of tasks that others hand work to and that it drains.
package net.minecraft.util.thread;

import com.mojang.logging.LogUtils;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.slf4j.Logger;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int blockingCount;

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract R m_6681_(Runnable runnable);

    protected abstract boolean m_6362_(R task);

    protected abstract Thread m_6304_();

    public boolean m_18695_() {
        return Thread.currentThread() == m_6304_();
    }

    protected boolean m_5660_() {
        return !m_18695_();
    }

    public String m_7326_() {
        return name;
    }

    public int m_18696_() {
        return pendingRunnables.size();
    }

    public <V> CompletableFuture<V> m_18691_(Supplier<V> supplier) {
        return m_5660_() ? CompletableFuture.supplyAsync(supplier, this) : CompletableFuture.completedFuture(supplier.get());
    }

    public CompletableFuture<Void> m_18707_(Runnable task) {
        return CompletableFuture.supplyAsync(() -> {
            task.run();
            return null;
        }, this);
    }

    public CompletableFuture<Void> m_18689_(Runnable task) {
        if (m_5660_()) return m_18707_(task);
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    public void m_18709_(Runnable task) {
        if (!m_18695_()) {
            m_18707_(task).join();
        } else {
            task.run();
        }
    }

    public void m_6937_(R task) {
        pendingRunnables.add(task);
        LockSupport.unpark(m_6304_());
    }

    @Override
    public void execute(Runnable task) {
        if (m_5660_()) {
            m_6937_(m_6681_(task));
        } else {
            task.run();
        }
    }

    protected void m_18698_() {
        pendingRunnables.clear();
    }

    protected void m_18699_() {
        while (m_7245_()) {
            // drain
        }
    }

    /** Runs the next task if it may run now; false if there was none to run. */
    public boolean m_7245_() {
        R task = pendingRunnables.peek();
        if (task == null) return false;
        if (blockingCount == 0 && !m_6362_(task)) return false;
        m_6367_(pendingRunnables.remove());
        return true;
    }

    /** Runs tasks until the condition holds. */
    public void m_18701_(BooleanSupplier condition) {
        blockingCount++;
        try {
            while (!condition.getAsBoolean()) {
                if (!m_7245_()) m_5667_();
            }
        } finally {
            blockingCount--;
        }
    }

    protected void m_5667_() {
        Thread.yield();
        LockSupport.parkNanos("waiting for tasks", 100000L);
    }

    protected void m_6367_(R task) {
        try {
            task.run();
        } catch (Exception e) {
            LOGGER.error("Error executing task on {}", m_7326_(), e);
        }
    }
}
