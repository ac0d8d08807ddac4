// Stand-in for net.minecraft.server.TickTask (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

/** A task queued on the server, with the tick it was queued in. */
public class TickTask implements Runnable {
    /**
     * This stub keeps the tick but never reads it, while Minecraft's TickTask exposes it through
     * getTick.
     */
    private final int time;
    private final Runnable runnable;

    public TickTask(int time, Runnable runnable) {
        this.time = time;
        this.runnable = runnable;
    }


    @Override
    public void run() {
        runnable.run();
    }
}
