/*
 * Keeps at most one trader hatch acknowledgement on the client for up to five seconds. handle
 * accepts a reply only when the player is in the payload's dimension and within 16 blocks of the
 * hatch. current then drops the entry once the level object or dimension changes, the player goes
 * missing or out of range, the time runs out, or the clock runs backwards. The state lives in the
 * single LIVE instance, and the instance methods take the level, dimension, position and time as
 * arguments so they can run without the live client.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port201.IPayloadContext;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Five-second same-dimension, same-hatch immediate trader acknowledgement state. */
public final class ClientTraderHatchReplyState {
    static final long DURATION_NANOS = 5_000_000_000L;
    /**
     * This is 16 squared, so the range check compares squared distance with a 16-block radius and
     * avoids a square root.
     */
    static final double MAX_DISTANCE_SQUARED = 256.0D;

    /**
     * This is the one shared instance. Its active field is a plain field, not volatile, so calls
     * are expected on a single thread.
     */
    private static final ClientTraderHatchReplyState LIVE = new ClientTraderHatchReplyState();

    private Entry active;

    public static void handle(TraderHatchReplyPayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        // The level object itself is stored in the entry, so a later level swap can be detected by
        // identity even within the same dimension.
        LIVE.accept(minecraft.f_91073_, minecraft.f_91073_.m_46472_().m_135782_(),
                minecraft.f_91074_.m_20182_(), payload, System.nanoTime());
    }

    public static void reset() {
        LIVE.clear();
    }

    /** Expires the active reply once it no longer applies. */
    public static void tick() {
        // tick has no expiry logic of its own. Calling current applies the checks and clears a
        // stale entry as a side effect.
        current();
    }

    static Entry current() {
        Minecraft minecraft = Minecraft.m_91087_();
        return LIVE.current(minecraft.f_91073_,
                minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_46472_().m_135782_(),
                minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20182_(), System.nanoTime());
    }

    boolean accept(Object level, ResourceLocation dimension, Vec3 player,
            TraderHatchReplyPayload payload, long nowNanos) {
        // A reply for another dimension, or for a hatch farther than 16 blocks away, is rejected
        // and leaves any existing entry in place. An accepted reply replaces the previous one.
        if (level == null || player == null || !payload.dimension().equals(dimension)
                || !inRange(player, Vec3.m_82512_(payload.hatchPos()))) {
            return false;
        }
        active = new Entry(level, payload, nowNanos);
        return true;
    }

    Entry current(Object level, ResourceLocation dimension, Vec3 player, long nowNanos) {
        if (active == null) {
            return null;
        }
        long elapsed = nowNanos - active.startedNanos;
        // The level is compared with != on purpose, because any new level object ends the reply.
        // An elapsed time below zero also clears the entry, so a clock that moved backwards never
        // keeps it alive.
        if (level != active.world || !active.payload.dimension().equals(dimension) || player == null
                || elapsed < 0L || elapsed >= DURATION_NANOS
                || !inRange(player, Vec3.m_82512_(active.payload.hatchPos()))) {
            clear();
        }
        // After clear this returns null, so callers see either a still-valid entry or nothing.
        return active;
    }

    void clear() {
        active = null;
    }

    static boolean inRange(Vec3 player, Vec3 hatch) {
        double distanceSquared = player.m_82557_(hatch);
        // A non-finite distance, such as one from a NaN coordinate, counts as out of range.
        return Double.isFinite(distanceSquared) && distanceSquared <= MAX_DISTANCE_SQUARED;
    }

    static final class Entry {
        final Object world;
        final TraderHatchReplyPayload payload;
        final long startedNanos;

        Entry(Object world, TraderHatchReplyPayload payload, long startedNanos) {
            this.world = world;
            this.payload = payload;
            this.startedNanos = startedNanos;
        }
    }
}
