// Stand-in for net.minecraft.util.thread.TaskScheduler (outside code that cannot be had here): a named place to hand tasks to.
package net.minecraft.util.thread;

public interface TaskScheduler<R extends Runnable> extends AutoCloseable {
    String name();

    void schedule(R task);

    R wrapRunnable(Runnable runnable);

    @Override
    default void close() {
    }

}
