// Stand-in for com.ixnovik.immersiveloot.ConsumeRules (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.MinecraftServer;

/**
 * Consume rules: loot that is used up (eaten, drunk) on opening is removed at the end of the
 * tick, queued for the server that owns the queue ({@code queueOwner}).
 */
public final class ConsumeRules {
    private static MinecraftServer queueOwner;
    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();

    private ConsumeRules() {}

    /** Queues a removal for the server; a different server drops the old queue. */
    public static synchronized void queue(MinecraftServer server, Runnable removal) {
        if (server != queueOwner) {
            QUEUE.clear();
            queueOwner = server;
        }
        QUEUE.addLast(removal);
    }

    /** Runs the queued removals of the server (end of its tick). */
    public static synchronized int flush(MinecraftServer server) {
        if (server != queueOwner) return 0;
        int done = 0;
        while (!QUEUE.isEmpty()) {
            QUEUE.removeFirst().run();
            done++;
        }
        return done;
    }
}
