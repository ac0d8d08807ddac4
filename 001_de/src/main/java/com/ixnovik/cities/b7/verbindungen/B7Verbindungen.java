/*
 * Recomputes the connection shapes of stair, cross-collision, wall and fence-gate blocks. This
 * runs once per chunk per level after the chunk's post-processing, and again over a reset box
 * through afterBox. onPostProcess checks the per-level Data bit set and runs recomputeChunk, which
 * gathers candidate positions and passes each to apply. It then marks the chunk so later calls
 * skip it. All paths share the cached block classification in kind and the static counters, which
 * maybeLog reports at most once a minute; failures are caught and counted by fail rather than
 * thrown.
 */
package com.ixnovik.cities.b7.verbindungen;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * B7_Verbindungen – berechnet nach dem Chunk-{@code postProcess} die
 * Verbindungsformen von Treppen, Zäunen, Scheiben, Mauern und Zauntoren neu
 * ({@link #apply}). Bereits bearbeitete Chunks merkt sich {@link Data} je Welt;
 * nach dem Zurücksetzen eines Bereichs rechnet {@link #afterBox} nach.
 *
 * Klötze, deren Klasse außerhalb von {@code net.minecraft.*} selbst
 * {@code updateShape} deklariert, bleiben unberührt.
 * {@code -Db7.verbindungen=off} schaltet alles ab.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public final class B7Verbindungen {

    /** Versionskennung des gespeicherten Chunkregisters. */
    public static final String VERSION = "u1";

    static final Logger LOG = LoggerFactory.getLogger("B7Verbindungen");

    /** {@code -Db7.verbindungen=off} schaltet die Nachberechnung ab. */
    private static final boolean OFF =
            "off".equalsIgnoreCase(System.getProperty("b7.verbindungen", ""));

    /** Zähler seit dem Start. */
    public static final AtomicLong CHUNKS = new AtomicLong();
    // SKIPPED counts chunks already marked in Data, CHECKED counts apply calls that reached
    // recomputation, CHANGED counts those that wrote a new state, STAIRS counts the changed ones
    // whose block is a StairBlock, RESETS counts afterBox calls and ERRORS counts caught
    // throwables.
    public static final AtomicLong SKIPPED = new AtomicLong();
    public static final AtomicLong CHECKED = new AtomicLong();
    public static final AtomicLong CHANGED = new AtomicLong();
    public static final AtomicLong STAIRS = new AtomicLong();
    public static final AtomicLong RESETS = new AtomicLong();
    public static final AtomicLong ERRORS = new AtomicLong();
    public static final AtomicLong POSTS = new AtomicLong();
    /** Gesamtzeit der Nachberechnung in Nanosekunden. */
    public static final AtomicLong NANOS = new AtomicLong();

    /** Zeitpunkt und Änderungsstand der letzten Protokollzeile. */
    private static long lastLog;
    private static long lastChanged;

    /** Block → Bauart: 0 ungebunden · 1 Verbindungsklotz · 2 Treppe. */
    private static final Reference2ByteOpenHashMap<Block> KIND = new Reference2ByteOpenHashMap<>();

    // Nachbarschaft in der Folge Westen, Osten, Norden, Süden, Unten, Oben.
    private static final Direction[] NEAR = {
            Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH,
            Direction.DOWN, Direction.UP
    };

    private B7Verbindungen() {
    }

    // Returns the cached kind, using -1 as the "not yet classified" default because classify only
    // yields 0, 1 or 2. The lookup and the insert happen under the map's lock, so each block is
    // classified once and then served from the map.
    static byte kind(Block b) {
        synchronized (KIND) {
            byte k = KIND.getOrDefault(b, (byte) -1);
            if (k >= 0) {
                return k;
            }
            k = classify(b);
            KIND.put(b, k);
            return k;
        }
    }

    // Stairs give 2, the other three families give 1, and anything else gives 0. The reflection
    // walk starts at the runtime class and climbs superclasses, stopping at Block or at the first
    // class whose name starts with "net.minecraft.". For example, a class outside that package
    // that extends a vanilla fence and declares either method name yields 0, while a vanilla fence
    // class ends the walk at once and yields 1.
    private static byte classify(Block b) {
        // nur Treppen, Kreuzverbinder (Zäune, Scheiben), Mauern und Zauntore
        boolean endstueck = b instanceof StairBlock;
        if (!endstueck
                && !(b instanceof CrossCollisionBlock)
                && !(b instanceof WallBlock)
                && !(b instanceof FenceGateBlock)) {
            return 0;
        }
        // deklariert eine Klasse außerhalb von net.minecraft.* ein eigenes
        // updateShape, bleibt der Klotz unberührt
        for (Class<?> c = b.getClass();
             c != null && c != Block.class && !c.getName().startsWith("net.minecraft.");
             c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("updateShape") || m.getName().equals("m_7417_")) {
                    return 0;
                }
            }
        }
        return endstueck ? (byte) 2 : (byte) 1;
    }

    /** Verbindungsklotz ohne Flüssigkeit. */
    public static boolean isConnector(BlockState s) {
        // Same test that both collection loops apply before recording a position, and the one
        // apply uses to reject a position.
        return kind(s.m_60734_()) != 0 && s.m_60819_().m_76178_();
    }

    // Checks only the kind, so a whole section can be skipped cheaply; the fluid condition is
    // checked later, per block.
    private static boolean maybeConnector(BlockState s) {
        return kind(s.m_60734_()) != 0;
    }

    /**
     * Berechnet einen Chunk nach seinem {@code postProcess} einmalig nach;
     * bereits vermerkte Chunks werden übersprungen.
     */
    public static void onPostProcess(LevelChunk chunk, ServerLevel level) {
        // These early returns leave the chunk unmarked, so nothing is recorded for it.
        if (OFF || chunk == null || level == null) return;
        try {
            Data data = Data.get(level);
            int cx = chunk.m_7697_().f_45578_;
            int cz = chunk.m_7697_().f_45579_;
            // The done check comes before timing, so skipped chunks add nothing to NANOS.
            if (data.isDone(cx, cz)) {
                SKIPPED.incrementAndGet();
                return;
            }
            long t0 = System.nanoTime();
            recomputeChunk(chunk, level);
            NANOS.addAndGet(System.nanoTime() - t0);

            // The chunk is marked only after recomputeChunk returns normally. If it throws,
            // control jumps to the catch without marking, and a later call for the same chunk
            // tries again.
            data.markDone(cx, cz);
            CHUNKS.incrementAndGet();
            maybeLog();
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Der eigentliche Rundgang über den Chunk: erst alle Verbindungsklötze
     * einsammeln (Abschnitte ohne Kandidaten werden übersprungen), dann
     * umrechnen.
     */
    static void recomputeChunk(LevelChunk chunk, ServerLevel level) {
        LongArrayList stairs = new LongArrayList();
        LongArrayList connectors = new LongArrayList();
        LevelChunkSection[] sections = chunk.m_7103_();
        // Chunk coordinates times 16 give the block origin; chunk x = -3 gives bx = -48.
        int bx = chunk.m_7697_().f_45578_ << 4;
        int bz = chunk.m_7697_().f_45579_ << 4;
        for (int si = 0; si < sections.length; si++) {
            LevelChunkSection sec = sections[si];
            if (sec == null || sec.m_188008_()) continue;
            // Sections with no state of a nonzero kind are skipped before their 16×16×16 cells are
            // read.
            if (!sec.m_63002_(B7Verbindungen::maybeConnector)) continue;
            // The section index is converted to its block y origin.
            int by = chunk.m_151568_(si) << 4;
            // Bauart nur beim Wechsel des Blocks neu nachschlagen
            Block last = null;
            byte lastKind = 0;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState st = sec.m_62982_(x, y, z);
                        Block blk = st.m_60734_();
                        // Runs of the same block reuse lastKind, which avoids taking the lock in
                        // kind for every cell.
                        if (blk != last) {
                            last = blk;
                            lastKind = kind(blk);
                        }
                        // Positions are stored as packed longs, split by kind into the stairs list
                        // and the connectors list.
                        if (lastKind != 0 && st.m_60819_().m_76178_()) {
                            (lastKind == 2 ? stairs : connectors)
                                    .add(BlockPos.m_121882_(bx + x, by + y, bz + z));
                        }
                    }
                }
            }
        }
        if (stairs.isEmpty() && connectors.isEmpty()) return;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Treppen zuerst in Sammelfolge, den Rest rückwärts
        LongArrayList changed = new LongArrayList();
        // Stairs run first in collection order, and only stairs whose state was actually written
        // are remembered for the neighbour pass.
        for (int i = 0; i < stairs.size(); i++) {
            mp.m_122188_(stairs.getLong(i));
            if (apply(level, mp)) changed.add(stairs.getLong(i));
        }
        // Connectors run from last collected to first, that is from the highest section and
        // highest y downward; their results are not recorded.
        for (int i = connectors.size() - 1; i >= 0; i--) {
            mp.m_122188_(connectors.getLong(i));
            apply(level, mp);
        }
        // Nachbarn geänderter Treppen nachziehen: im selben Chunk mit Flag 276,
        // über die Chunkgrenze hinweg mit Flag 18
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        // For each changed stair, all six neighbours are visited, unloaded chunks are skipped, and
        // connectors are recomputed. sameChunk compares chunk coordinates: a stair at x = 15 has
        // its east neighbour at x = 16, which is in the next chunk, so flag 18 is used. Up and
        // down neighbours always share the chunk and get 276.
        for (int i = 0; i < changed.size(); i++) {
            mp.m_122188_(changed.getLong(i));
            for (Direction dir : NEAR) {
                nb.m_122159_(mp, dir);
                if (!loaded(level, nb)) continue;
                BlockState ns = level.m_8055_(nb);
                boolean sameChunk = (nb.m_123341_() >> 4) == (mp.m_123341_() >> 4)
                        && (nb.m_123343_() >> 4) == (mp.m_123343_() >> 4);
                if (isConnector(ns)) {
                    apply(level, nb, sameChunk ? 276 : 18);
                }
            }
        }
    }

    /**
     * Rechnet EINEN Klotz gegen seine Nachbarn um und setzt die neue Form nur,
     * wenn sie sich von der gegenwärtigen unterscheidet und der Block derselbe
     * bleibt.
     */
    static boolean apply(ServerLevel level, BlockPos pos) {
        // The two-argument form always writes with flag 276.
        return apply(level, pos, 276);
    }

    static boolean apply(ServerLevel level, BlockPos pos, int flags) {
        // Returns false without reading the state when a horizontal neighbour chunk is not
        // available from the chunk source.
        if (!neighboursLoaded(level, pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (!isConnector(state)) return false;

        CHECKED.incrementAndGet();
        BlockState next = Block.m_49931_(state, level, pos);
        // The new state is written only when it is a different instance and keeps the same block.
        // A result that would replace the block, or an identical instance, leaves the world
        // untouched and returns false.
        if (next == state || next.m_60734_() != state.m_60734_()) return false;
        level.m_7731_(pos, next, flags);
        CHANGED.incrementAndGet();
        if (state.m_60734_() instanceof StairBlock) STAIRS.incrementAndGet();
        return true;
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates; a non-null result counts
        // as loaded.
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * Alle vier waagerechten Nachbarn geladen? Abseits der Chunkränder genügt
     * der eigene Chunk.
     */
    private static boolean neighboursLoaded(ServerLevel level, BlockPos pos) {
        int x = pos.m_123341_(), z = pos.m_123343_();
        int lx = x & 15, lz = z & 15;
        // With local x and z both in 1..14, every horizontal neighbour lies in the same chunk, so
        // only that chunk is checked. At x = 16 (lx = 0), the west neighbour x = 15 shifts to
        // chunk 0 while the block is in chunk 1, so the four-way check is needed.
        if (lx > 0 && lx < 15 && lz > 0 && lz < 15) return loaded(level, pos);
        ServerChunkCache src = level.m_7726_();
        return src.m_7131_((x - 1) >> 4, z >> 4) != null
                && src.m_7131_((x + 1) >> 4, z >> 4) != null
                && src.m_7131_(x >> 4, (z - 1) >> 4) != null
                && src.m_7131_(x >> 4, (z + 1) >> 4) != null;
    }

    /**
     * Nach dem Zurücksetzen eines Bereichs: alle Verbindungsklötze darin samt
     * einem Klotz Rand in geladenen Chunks mit Flag {@code 18} neu berechnen.
     */
    public static void afterBox(ServerLevel level, int x0, int y0, int z0,
                                int x1, int y1, int z1) {
        if (OFF || level == null) return;
        try {
            RESETS.incrementAndGet();
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            LongArrayList stairs = new LongArrayList();
            LongArrayList connectors = new LongArrayList();
            // The box is widened by one block on every side, and each column whose chunk is not
            // available is skipped entirely.
            for (int x = x0 - 1; x <= x1 + 1; x++) {
                for (int z = z0 - 1; z <= z1 + 1; z++) {
                    if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
                    // The widened y range is clamped to the level's height limits.
                    for (int y = Math.max(level.m_141937_(), y0 - 1);
                         y <= Math.min(level.m_151558_() - 1 - 1, y1 + 1); y++) {
                        mp.m_122178_(x, y, z);
                        BlockState st = level.m_8055_(mp);
                        byte k = kind(st.m_60734_());
                        if (k != 0 && st.m_60819_().m_76178_()) {
                            (k == 2 ? stairs : connectors)
                                    .add(mp.m_121878_());
                        }
                    }
                }
            }
            // Same ordering as recomputeChunk, but every write uses flag 18, results are ignored,
            // and there is no neighbour follow-up pass.
            for (int i = 0; i < stairs.size(); i++) {
                mp.m_122188_(stairs.getLong(i));
                apply(level, mp, 18);
            }
            for (int i = connectors.size() - 1; i >= 0; i--) {
                mp.m_122188_(connectors.getLong(i));
                apply(level, mp, 18);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    private static void maybeLog() {
        long now = System.currentTimeMillis();
        // Logs at most once every 60 seconds. On the first call lastLog is 0, so both checks pass
        // and a line is written. After that, a line is written only if CHANGED has moved since the
        // last one.
        if (now - lastLog < 60_000) return;
        long changed = CHANGED.get();
        if (changed == lastChanged && lastLog != 0) return;
        lastLog = now;
        lastChanged = changed;
        LOG.info("B7_VERBINDUNGEN chunks={} uebersprungen={} geprueft={} geaendert={} (davon Treppen {}) seit Start",
                CHUNKS.get(), SKIPPED.get(),
                CHECKED.get(), changed, STAIRS.get());
    }

    static void fail(Throwable t) {
        // Only the first five failures are logged with their stack trace; later ones are just
        // counted.
        if (ERRORS.incrementAndGet() <= 5) {
            LOG.error("B7_VERBINDUNGEN Fehler (Chunk bleibt unveraendert)", t);
        }
    }

    /**
     * „Was schon durchlaufen wurde": je 32×32-Chunk-Region ein 1024-Bit-Satz,
     * gespeichert als 16 Longs je Region.
     */
    public static final class Data extends Port211.CodecSavedData {
        static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "verbindungen");
        /**
         * Persists Data as a single compound tag by mapping through decode and encode.
         */
        static final Codec<Data> CODEC = CompoundTag.f_128325_.xmap(Data::decode, Data::encode);
        /**
         * Combines the id, the empty constructor and the codec; get uses it to load or create the
         * per-level instance.
         */
        static final Port211.SavedType<Data> TYPE = new Port211.SavedType<>(ID, Data::new, CODEC);

        /**
         * Maps a region key to 16 longs, giving 1024 bits, one per chunk of a 32×32 region.
         */
        final Long2ObjectOpenHashMap<long[]> regions = new Long2ObjectOpenHashMap<>();

        static Data get(ServerLevel level) {
            return TYPE.get(level.m_8895_());
        }

        private static long key(int chunkX, int chunkZ) {
            // The region x goes in the high 32 bits and the region z in the low 32 bits. Masking z
            // keeps a negative value from filling the high half. Chunk (-1, 40) gives regions (-1,
            // 1) and key 0xFFFFFFFF00000001.
            return (((long) (chunkX >> 5)) << 32) | ((chunkZ >> 5) & 0xffffffffL);
        }

        boolean isDone(int chunkX, int chunkZ) {
            long[] bits = regions.get(key(chunkX, chunkZ));
            if (bits == null) return false;
            // The local index 0..1023 is x&31 plus 32 times z&31; it selects word lidx>>6 and bit
            // lidx&63. Chunk (3, 2) gives 3 + 64 = 67, which is word 1, bit 3. Chunk -1 masks to
            // local 31.
            int lidx = (chunkX & 31) + ((chunkZ & 31) << 5);
            return (bits[lidx >> 6] & (1L << (lidx & 63))) != 0;
        }

        void markDone(int chunkX, int chunkZ) {
            long[] bits = regions.computeIfAbsent(key(chunkX, chunkZ), k -> new long[16]);
            int lidx = (chunkX & 31) + ((chunkZ & 31) << 5);
            bits[lidx >> 6] |= (1L << (lidx & 63));
            m_77762_();
        }

        /**
         * Counts the set bits over all regions, which gives the number of marked chunks.
         */
        public int doneCount() {
            int n = 0;
            for (long[] bits : regions.values()) {
                for (long b : bits) n += Long.bitCount(b);
            }
            return n;
        }

        private static Data decode(CompoundTag tag) {
            Data d = new Data();
            // A missing or different version yields an empty Data, so every chunk is processed
            // again.
            if (!"u1".equals(Port211.getStringOr(tag, "version", ""))) return d;
            // nur Regionen mit gültigem Schlüssel und genau 16 Longs übernehmen
            for (Tag t : Port211.getListOrEmpty(tag, "regions")) {
                if (!(t instanceof CompoundTag)) continue;
                CompoundTag ct = (CompoundTag) t;
                // Long.MIN_VALUE serves as the "no key" marker, and entries carrying it are
                // dropped.
                long k = Port211.getLongOr(ct, "k", Long.MIN_VALUE);
                long[] bits = Port211.getLongArray(ct, "b").orElse(null);
                if (k != Long.MIN_VALUE && bits != null && bits.length == 16) {
                    // Arrays are cloned on load and on save, so the map never shares an array with
                    // a tag.
                    d.regions.put(k, bits.clone());
                }
            }
            return d;
        }

        private static CompoundTag encode(Data d) {
            CompoundTag out = new CompoundTag();
            out.m_128359_("version", VERSION);
            ListTag regions = new ListTag();
            for (Long2ObjectMap.Entry<long[]> e : d.regions.long2ObjectEntrySet()) {
                CompoundTag r = new CompoundTag();
                r.m_128356_("k", e.getLongKey());
                r.m_128388_("b", e.getValue().clone());
                regions.add(r);
            }
            out.m_128365_("regions", regions);
            return out;
        }
    }
}
