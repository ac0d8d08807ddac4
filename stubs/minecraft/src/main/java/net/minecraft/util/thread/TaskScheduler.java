// Stand-in for net.minecraft.util.thread.TaskScheduler (outside code that cannot be had here): a named place to hand tasks to.
package net.minecraft.util.thread;

public interface TaskScheduler<R extends Runnable> extends AutoCloseable {
    String name();

    void schedule(R task);

    R wrapRunnable(Runnable runnable);

    @Override
    default void close() {
    }

    /** A scheduler that runs each task on the given executor. */
    static TaskScheduler<Runnable> wrapExecutor(String name, java.util.concurrent.Executor executor) {
        return new TaskScheduler<>() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public void schedule(Runnable task) {
                executor.execute(task);
            }

            @Override
            public Runnable wrapRunnable(Runnable runnable) {
                return runnable;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
