// Stand-in for com.ixnovik.immersiveloot.B7Regale (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Shelf stocking: loaded chunks with shelves are stocked once, within a time budget per server
 * tick. Chunks that do not fit the budget wait in {@code SPAETER} (and {@code SPAETER_FOLGE} for
 * the tick after); newly loaded ones in {@code WARTET}.
 */
public final class B7Regale {
    /** A loaded chunk waiting to be stocked, with its level ({@code stufe}) and loot quality. */
    public static final class Geladen {
        final ServerLevel stufe;
        final LevelChunk chunk;
        final int guete;

        Geladen(ServerLevel stufe, LevelChunk chunk, int guete) {
            this.stufe = Objects.requireNonNull(stufe, "stufe");
            this.chunk = Objects.requireNonNull(chunk, "chunk");
            this.guete = guete;
        }
    }

    /** Time budget of one tick for stocking, in nanoseconds. */
    public static final long BUDGET_NANOS = 4_000_000L;
    /** Share of shelves a spawn order leaves empty, in percent. */
    public static final int EMPTY_PERCENT = 30;

    static final Deque<Geladen> WARTET = new ArrayDeque<>();
    static final Deque<Geladen> SPAETER = new ArrayDeque<>();
    static final Deque<Geladen> SPAETER_FOLGE = new ArrayDeque<>();
    /** System.nanoTime() at the start of the current tick's stocking. */
    private static long taktStart;
    private static final Set<LevelChunk> DONE = Collections.newSetFromMap(new WeakHashMap<>());
    private static BiConsumer<ServerLevel, LevelChunk> stocker = (level, chunk) -> { };

    private B7Regale() {}

    /** Sets what stocks the shelves of a chunk (the loot filler of the mod). */
    public static synchronized void stocker(BiConsumer<ServerLevel, LevelChunk> value) {
        stocker = Objects.requireNonNull(value, "stocker");
    }

    /** A chunk was loaded: queue it for stocking. */
    public static synchronized void geladen(ServerLevel level, LevelChunk chunk, int guete) {
        WARTET.addLast(new Geladen(level, chunk, guete));
    }

    /** One server tick: stocks waiting chunks until the budget is used, the rest waits. */
    public static synchronized void takt() {
        taktStart = System.nanoTime();
        Deque<Geladen> todo = new ArrayDeque<>(SPAETER);
        SPAETER.clear();
        todo.addAll(SPAETER_FOLGE);
        SPAETER_FOLGE.clear();
        todo.addAll(WARTET);
        WARTET.clear();
        for (Geladen geladen : todo) chunk(geladen.stufe, geladen.chunk, geladen.guete);
    }

    /** Stocks the chunk unless done before; over budget it is queued for the next tick. */
    private static synchronized void chunk(ServerLevel level, LevelChunk chunk, int guete) {
        if (DONE.contains(chunk)) return;
        if (System.nanoTime() - taktStart > BUDGET_NANOS) {
            SPAETER_FOLGE.addLast(new Geladen(level, chunk, guete));
            return;
        }
        stocker.accept(level, chunk);
        DONE.add(chunk);
    }

    /** Whether the spawn order leaves a shelf empty (EMPTY_PERCENT of them, fixed by seed and order). */
    public static boolean leerGeplant(long seed, String spawnAuftrag) {
        long salt = spawnAuftrag == null ? 0L
                : java.util.Arrays.hashCode(spawnAuftrag.getBytes(StandardCharsets.UTF_8));
        return new Random(seed ^ salt * 0x9E3779B97F4A7C15L).nextInt(100) < EMPTY_PERCENT;
    }
}
