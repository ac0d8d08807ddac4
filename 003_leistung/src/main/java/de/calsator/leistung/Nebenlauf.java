/*
 * Decides whether a chunk-generation step may run concurrently and runs it on a shared thread
 * pool. fuer combines the on-switch, the set of allowed steps and the chunk's persisted status.
 * starte hands the caller a fresh future that completes with the result or error of the future the
 * supplier returns. FEATURES jobs first reserve the 3x3 chunks around (x, z) under the BEREICH
 * lock. A job whose area is taken waits in WARTEND until freigeben releases fields it needs. NEBEN
 * and BEREICH_GEWARTET feed bericht.
 */
package de.calsator.leistung;

import java.util.ArrayList;
import java.util.List;

public final class Nebenlauf {

    private Nebenlauf() {}

    /**
     * When this property is set, an() is false whatever the other settings say.
     */
    private static final boolean REIN = Boolean.getBoolean("b7.leistung.rein");
    /**
     * When set, this property wins over the config value; Boolean.parseBoolean treats anything but
     * a case-insensitive "true" as false.
     */
    private static final String EIGENSCHAFT = System.getProperty("b7.leistung.nebenlauf");
    private static final java.util.Set<String> SCHRITTE = new java.util.HashSet<>();
    /**
     * Filled lazily and only holds an immutable copy, so a reader never sees a half-built set.
     */
    private static volatile EnumSetHalter halter;
    public static final java.util.concurrent.atomic.LongAdder NEBEN = new java.util.concurrent.atomic.LongAdder();
    private static volatile java.util.concurrent.ThreadPoolExecutor pool;

    public static boolean an() {
        if (REIN) return false;
        if (EIGENSCHAFT != null) return Boolean.parseBoolean(EIGENSCHAFT);
        // The config can throw before it is loaded; the step then counts as off.
        try { return B7Leistung.WELTGEN_NEBENLAUF.get(); } catch (final RuntimeException frueh) { return false; }
    }

    private record EnumSetHalter(java.util.Set<net.minecraft.world.level.chunk.status.ChunkStatus> schritte) {}

    private static java.util.Set<net.minecraft.world.level.chunk.status.ChunkStatus> schritte() {
        EnumSetHalter gemerkt = halter;
        if (gemerkt == null) {
            final String fest = System.getProperty("b7.leistung.nebenlauf.schritte");
            String wahl;
            if (fest != null) {
                wahl = fest;
            } else {
                boolean mitFarblandschaft;
                // If the config is not ready yet, features are included.
                try { mitFarblandschaft = B7Leistung.WELTGEN_NEBENLAUF_MERKMALE.get(); } catch (final RuntimeException frueh) { mitFarblandschaft = true; }
                // The default with features is "structure_starts,surface,carvers,features".
                wahl = "structure_starts,surface,carvers" + (mitFarblandschaft ? ",features" : "");
            }
            synchronized (SCHRITTE) {
                SCHRITTE.clear();
                // Entries are trimmed and lowercased and blank ones skipped, so " Surface ,
                // ,carvers" requests surface and carvers.
                for (final String s : wahl.split(",")) if (!s.isBlank()) SCHRITTE.add(s.trim().toLowerCase(java.util.Locale.ROOT));
            }
            final java.util.Set<net.minecraft.world.level.chunk.status.ChunkStatus> gesammelt = new java.util.HashSet<>();
            for (final net.minecraft.world.level.chunk.status.ChunkStatus schritt : net.minecraft.world.level.chunk.status.ChunkStatus.getStatusList()) {
                // Strips the namespace, so "minecraft:surface" matches "surface"; without a colon,
                // indexOf gives -1 and the whole name is kept.
                final String kurz = schritt.getName().substring(schritt.getName().indexOf(':') + 1);
                if (SCHRITTE.contains(schritt.getName()) || SCHRITTE.contains(kurz)) gesammelt.add(schritt);
            }
            halter = gemerkt = new EnumSetHalter(java.util.Set.copyOf(gesammelt));
            B7Leistung.LOGGER.info("B7LEISTUNG Nebenlauf: freigegebene Schritte {} (angefragt {})", gesammelt, SCHRITTE);
        }
        return gemerkt.schritte();
    }

    public static boolean fuer(final net.minecraft.world.level.chunk.status.ChunkStatus schritt,
                               final net.minecraft.world.level.chunk.ChunkAccess kachel) {
        // Only steps the chunk has not yet persisted qualify.
        return an()
            && schritte().contains(schritt)
            && kachel.getPersistedStatus().isBefore(schritt);
    }

    /**
     * The property value is taken as it is; otherwise the count is the processor count minus one,
     * clamped to 1..16 (8 cores give 7, 1 gives 1, 32 give 16).
     */
    public static int threads() {
        return Integer.getInteger("b7.leistung.nebenlauf.threads",
            Math.max(1, Math.min(16, Runtime.getRuntime().availableProcessors() - 1)));
    }

    private static java.util.concurrent.ThreadPoolExecutor pool() {
        java.util.concurrent.ThreadPoolExecutor p = pool;
        if (p == null) {
            // Double-checked locking on the volatile field, so only one pool is built.
            synchronized (Nebenlauf.class) {
                p = pool;
                if (p == null) {
                    final int erg = threads();
                    final java.util.concurrent.atomic.AtomicInteger zaehler = new java.util.concurrent.atomic.AtomicInteger();
                    // Core and maximum size are equal and the queue is unbounded, so at most erg
                    // threads run and extra jobs queue.
                    p = new java.util.concurrent.ThreadPoolExecutor(
                        erg, erg, 30, java.util.concurrent.TimeUnit.SECONDS,
                        new java.util.concurrent.LinkedBlockingQueue<>(),
                        runnable -> {
                            // Prioritaet.tick finds these threads by the "b7-weltgen-" prefix.
                            final Thread t = new Thread(runnable, "b7-weltgen-" + zaehler.incrementAndGet());
                            t.setDaemon(true);
                            t.setPriority(Integer.getInteger("b7.leistung.nebenlauf.prioritaet", 4));
                            return t;
                        });
                    // Idle threads end after 30 seconds.
                    p.allowCoreThreadTimeOut(true);
                    pool = p;
                    B7Leistung.LOGGER.info("B7LEISTUNG aktiv: nebenläufige Weltgenerierung für {} mit {} Threads", schritte(), erg);
                }
            }
        }
        return p;
    }

    public static <T> java.util.concurrent.CompletableFuture<T> starte(
            final java.util.function.Supplier<java.util.concurrent.CompletableFuture<T>> takt) {
        // With no step, the job never takes the FEATURES path.
        return starte(null, 0, 0, takt);
    }

    @SuppressWarnings("unchecked")
    public static <T> java.util.concurrent.CompletableFuture<T> starte(
            final net.minecraft.world.level.chunk.status.ChunkStatus schritt, final int x, final int z,
            final java.util.function.Supplier<java.util.concurrent.CompletableFuture<T>> takt) {
        final var f = new java.util.concurrent.CompletableFuture<Object>();
        NEBEN.increment();
        if (schritt == net.minecraft.world.level.chunk.status.ChunkStatus.FEATURES) {
            // Features touch neighbouring chunks: reserve the 3x3 area, or queue until it is free.
            final long[] felder = new long[9];
            int n = 0;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    felder[n++] = net.minecraft.world.level.ChunkPos.pack(x + dx, z + dz);
                }
            }
            final Auftrag auftrag = new Auftrag(felder, takt, f);
            final boolean losgehts;
            // Checking and reserving under one lock keeps two overlapping jobs from both seeing
            // the area free.
            synchronized (BEREICH) {
                losgehts = frei(felder);
                if (losgehts) belege(felder); else WARTEND.add(auftrag);
            }
            // Submission happens outside the lock.
            if (losgehts) ausfuehren(auftrag); else BEREICH_GEWARTET.increment();
        } else {
            pool().execute(() -> lauf(takt, f, null));
        }
        return (java.util.concurrent.CompletableFuture<T>) (java.util.concurrent.CompletableFuture<?>) f;
    }

    private record Auftrag(long[] felder, java.util.function.Supplier<? extends java.util.concurrent.CompletableFuture<?>> arbeit,
                           java.util.concurrent.CompletableFuture<Object> f) {}
    private static final Object BEREICH = new Object();
    /**
     * BELEGT and WARTEND are only touched while holding BEREICH.
     */
    private static final it.unimi.dsi.fastutil.longs.LongOpenHashSet BELEGT = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private static final java.util.ArrayDeque<Auftrag> WARTEND = new java.util.ArrayDeque<>();
    public static final java.util.concurrent.atomic.LongAdder BEREICH_GEWARTET = new java.util.concurrent.atomic.LongAdder();

    private static boolean frei(final long[] felder) {
        for (final long f : felder) if (BELEGT.contains(f)) return false;
        return true;
    }
    private static void belege(final long[] felder) { for (final long f : felder) BELEGT.add(f); }

    private static void ausfuehren(final Auftrag auftrag) {
        try {
            pool().execute(() -> lauf(auftrag.arbeit(), auftrag.f(), auftrag.felder()));
        } catch (final Throwable abgelehnt) {
            freigeben(auftrag.felder());
            auftrag.f().completeExceptionally(abgelehnt);
        }
    }

    /**
     * felder is null for jobs without a reservation. The area is freed once, either when the
     * supplier throws or when the inner future completes, with or without error.
     */
    private static void lauf(
            final java.util.function.Supplier<? extends java.util.concurrent.CompletableFuture<?>> takt,
            final java.util.concurrent.CompletableFuture<Object> f,
            final long[] felder) {
        final java.util.concurrent.CompletableFuture<?> innen;
        try {
            innen = takt.get();
        } catch (final Throwable t) {
            if (felder != null) freigeben(felder);
            f.completeExceptionally(t);
            return;
        }
        innen.whenComplete((kachel, fehler) -> {
            if (felder != null) freigeben(felder);
            if (fehler != null) f.completeExceptionally(fehler);
            else f.complete(kachel);
        });
    }

    private static void freigeben(final long[] felder) {
        List<Auftrag> losgehts = null;
        synchronized (BEREICH) {
            for (final long f : felder) BELEGT.remove(f);
            if (!WARTEND.isEmpty()) {
                // Every waiting job whose area is now free starts, in queue order; a later job can
                // start before an earlier one that still overlaps.
                for (final var it = WARTEND.iterator(); it.hasNext(); ) {
                    final Auftrag auftrag = it.next();
                    if (frei(auftrag.felder())) {
                        belege(auftrag.felder());
                        it.remove();
                        if (losgehts == null) losgehts = new ArrayList<>();
                        losgehts.add(auftrag);
                    }
                }
            }
        }
        // Jobs start after the lock is released, because a rejected start calls back into
        // freigeben, which takes BEREICH again.
        if (losgehts != null) for (final Auftrag auftrag : losgehts) ausfuehren(auftrag);
    }

    static String bericht() {
        final java.util.concurrent.ThreadPoolExecutor e = pool;
        // Pool figures appear only once the pool has been created.
        return "nebenläufig " + NEBEN.sum()
             + (e == null ? "" : " (Threads " + e.getPoolSize() + ", fertig " + e.getCompletedTaskCount() + ")")
             + ", Merkmale auf Nachbarn gewartet " + BEREICH_GEWARTET.sum();
    }
}
