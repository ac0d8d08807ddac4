// Stand-in for net.minecraft.util.Util (outside code that cannot be had here): the newer home of the clock and the background pool.
package net.minecraft.util;

public class Util {
    private static final TracingExecutor BACKGROUND = new TracingExecutor(net.minecraft.Util.m_183991_());

    private Util() {
    }

    public static TracingExecutor backgroundExecutor() {
        return BACKGROUND;
    }

    /** Runs the task with the current thread renamed after it for the duration. */
    public static void runNamed(Runnable task, String name) {
        Thread thread = Thread.currentThread();
        String old = thread.getName();
        thread.setName(name);
        try {
            task.run();
        } finally {
            thread.setName(old);
        }
    }

    public static long getMillis() {
        return net.minecraft.Util.m_137550_();
    }
}
