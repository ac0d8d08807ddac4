package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Resets the loot of a property once {@link #days()} play days of active ticks
 * have passed since it was last touched.
 *
 * <p>Records are checked when one of the chunks of their box loads, one queued
 * record per second. A reset needs all chunks of the box loaded and no player
 * (spectators aside) within {@value #NEAR} blocks of the box.
 *
 * <p>Records are kept in saved data ({@code b7_settlements:loot_reset}).
 */
@Mod.EventBusSubscriber(modid = "b7_settlements")
public final class MissionLootResetScheduler {
    /**
     * Counters are plain increments on volatile fields, so concurrent updates can be lost. They
     * are read only as statistics.
     */
    private static final Logger LOG = LogUtils.getLogger();

    /** Proximity check: a player this close to the box blocks the reset. */
    public static final int NEAR = 40;
    /** Counters of refusals, resets and touches. */
    public static volatile int refusedNear;
    public static volatile int refusedChunks;
    public static volatile int resets;
    public static volatile int touches;

    /** Saved record: dimension, box (minX, minZ, maxX, maxZ), last touch in
     * active ticks and the trigger kind. */
    public record Rec(String dim, List<Integer> box, long last, String kind) {
        /**
         * The box list is read by position as minX, minZ, maxX, maxZ. The max values are inclusive
         * block coordinates.
         */
        static final Codec<Rec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dim").forGetter(Rec::dim),
                Codec.INT.listOf().fieldOf("box").forGetter(Rec::box),
                Codec.LONG.fieldOf("last").forGetter(Rec::last),
                // Records without a kind count as "poi".
                Codec.STRING.optionalFieldOf("kind", "poi").forGetter(Rec::kind)
        ).apply(i, Rec::new));
    }

    /** Reset actions for trigger kinds other than "poi", by kind. */
    private static final java.util.Map<String, java.util.function.BiFunction<ServerLevel, UUID, Boolean>> KINDS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A second registration for the same kind replaces the first. The action must return
     * Boolean.TRUE for its record to be removed. False or null keeps the record, which is checked
     * again at a later chunk load.
     */
    public static void registerKind(String kind, java.util.function.BiFunction<ServerLevel, UUID, Boolean> reset) {
        KINDS.put(kind, reset);
    }

    /** Replaces the default reset of "poi" records when set. */
    public static volatile java.util.function.BiFunction<ServerLevel, UUID, MissionLootReset.LootResult> resetHook;

    /** Touches an area without a POI record, under its own trigger kind. */
    public static void touchArea(ServerLevel level, String purpose, UUID uuid,
                                 int minX, int minZ, int maxX, int maxZ) {
        // The timer starts at the current active tick from now(), like a container touch.
        touchBox(level, purpose, uuid, level.m_46472_().m_135782_().toString(),
                minX, minZ, maxX, maxZ, now(level));
    }

    /** Saved records, keyed by UUID string. */
    public static final class Data extends Port211.CodecSavedData {
        static final Codec<Data> CODEC =
                Codec.unboundedMap(Codec.STRING, Rec.CODEC)
                        .xmap(Data::new, d -> d.recs);
        static final Port211.SavedType<Data> TYPE = new Port211.SavedType<>(
                ResourceLocation.fromNamespaceAndPath(
                        "b7_settlements",
                        "loot_reset"), Data::new, CODEC);

        final Map<String, Rec> recs;

        Data() {
            this.recs = new HashMap<>();
        }

        Data(Map<String, Rec> recs) {
            // The decoded map is copied into a HashMap because touchBox and check put and remove
            // records on it.
            this.recs = new HashMap<>(recs);
        }

        public static Data get(MinecraftServer server) {
            return TYPE.get(SrvPort.storage(server));
        }

        public Map<String, Rec> records() {
            return Collections.unmodifiableMap(recs);
        }
    }

    /** Play days until a reset: from b7-loot if present, else the system
     * property {@code b7.lootreset.days} (default 7). */
    public static int days() {
        // A failing reflective call falls back to the system property. A value of zero or less
        // turns resets off: onChunkLoad queues nothing and check answers "off".
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                return (int) loot.days.invoke(null);
            } catch (ReflectiveOperationException ignored) {}
        }
        return Integer.getInteger("b7.lootreset.days", 7);
    }

    /** Active ticks per play day: from b7-loot if present, else the system
     * property {@code b7.lootreset.dayTicks} (default 72000). */
    public static long ticksPerDay() {
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                return (long) loot.ticksPerDay.invoke(null);
            } catch (ReflectiveOperationException ignored) {}
        }
        return Long.getLong("b7.lootreset.dayTicks", 72_000L);
    }

    /** Active ticks from b7-loot, else the overworld game time. */
    public static long now(ServerLevel level) {
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                return (long) loot.now.invoke(null, level);
            } catch (ReflectiveOperationException ignored) {}
        }
        // The fallback clock is the overworld game time for every dimension, so records in all
        // dimensions age on one clock.
        return level.m_7654_().m_129783_().m_46467_();
    }

    /**
     * Someone used a container here: restarts the timer of the property at
     * the position, if any. Called from container close ({@link #onClose})
     * and as touch listener of b7-loot.
     */
    public static void touched(ServerLevel level, BlockPos pos) {
        // Errors are only logged at debug level, so a failed lookup never breaks the container
        // close or the b7-loot touch that called this.
        try {
            String dim = level.m_46472_().m_135782_().toString();
            Optional<PoiRecord> poi = SettlementIndexSavedData.get(level.m_7654_())
                    .propertyAt(dim, pos);
            // A position outside every property records nothing.
            if (poi.isEmpty()) return;
            touchPoi(level, poi.get());
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("B7LOOTRESET touch at {} failed ({})", pos, e.toString());
        }
    }

    /** Restarts the timer of a POI. */
    public static void touchPoi(ServerLevel level, PoiRecord poi) {
        // Only X and Z of the bounds are kept. Height plays no part in chunk indexing or the
        // proximity check.
        var box = poi.worldBounds();
        touchBox(level, poi.poiUuid(), poi.dimension(),
                box.minX(), box.minZ(), box.maxX(), box.maxZ(), now(level));
    }

    /** Restarts the timer of a "poi" box. */
    public static void touchBox(ServerLevel level, UUID uuid, String dim,
                                int minX, int minZ, int maxX, int maxZ, long last) {
        touchBox(level, "poi", uuid, dim, minX, minZ, maxX, maxZ, last);
    }

    /** Saves the record; a new record also goes into the chunk index. */
    public static void touchBox(ServerLevel level, String kind, UUID uuid, String dim,
                                int minX, int minZ, int maxX, int maxZ, long last) {
        Rec rec = new Rec(dim, List.of(minX, minZ, maxX, maxZ), last, kind);
        Data data = Data.get(level.m_7654_());
        // Putting under the same UUID replaces the old record, which restarts its timer and takes
        // over the new box and kind.
        Rec previous = data.recs.put(uuid.toString(), rec);
        data.m_77762_();
        // The index is built from saved data first. Adding a UUID that is already in a chunk set
        // changes nothing. A record that already existed keeps its old chunk entries until the
        // index is rebuilt after a reset or a server start or stop.
        ensureIndex(level.m_7654_());
        if (previous == null) {
            index(uuid, rec);
        }
        touches++;
    }

    /** Record UUIDs whose box covers the given chunk. */
    public static java.util.Set<UUID> poisAt(String dim, int chunkX, int chunkZ) {
        // An unknown dimension or chunk gives an empty set. The result is a copy, so later
        // indexing does not change it.
        java.util.Map<Long, java.util.Set<UUID>> byChunk = INDEX.get(dim);
        java.util.Set<UUID> ids = byChunk == null
                ? null
                : byChunk.get(net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ));
        return ids == null ? java.util.Set.of() : java.util.Set.copyOf(ids);
    }

    @SubscribeEvent
    public static void onClose(net.minecraftforge.event.entity.player.PlayerContainerEvent.Close e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // The player's own inventory is no container.
        if (e.getContainer() instanceof InventoryMenu) return;
        // Spectators do not restart timers.
        if (!(sp.m_9236_() instanceof ServerLevel level) || sp.m_5833_()) return;
        // The property is looked up at the player's block position, not at the container's.
        touched(level, sp.m_20183_());
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // Static state outlives a server. Clearing it here means a new world starts with an empty
        // queue, and its index is rebuilt lazily from its own saved data.
        INDEX.clear();
        QUEUE.clear();
        QUEUED.clear();
        indexed = false;
        // Registers as touch listener of b7-loot, replacing one left from an earlier start.
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                java.util.List<java.util.function.BiConsumer<ServerLevel, BlockPos>> hooks
                        = (java.util.List<java.util.function.BiConsumer<ServerLevel, BlockPos>>)
                        loot.touch.get(null);
                // Each start creates a new method reference object, so an earlier listener cannot
                // be found by equality. It is matched by its class name, which contains this
                // class's name.
                hooks.removeIf(h -> h.getClass().getName()
                        .contains("MissionLootResetScheduler"));
                hooks.add(MissionLootResetScheduler::touched);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                LOG.info("B7LOOTRESET b7-loot touch listener not registered ({})", ex.toString());
            }
        }
        LOG.info("B7LOOTRESET ready: {} play days after the last looting "
                 + "({} active ticks per day), checked at chunk load",
                days(), ticksPerDay());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        INDEX.clear();
        QUEUE.clear();
        QUEUED.clear();
        indexed = false;
    }

    // -- Position index ---------------------------------------------------
    //
    // Chunk loads only queue the records of the loaded chunk; the queue is
    // checked one record at a time in the server tick.

    private static final java.util.ArrayDeque<UUID> QUEUE = new java.util.ArrayDeque<>();
    private static final java.util.Set<UUID> QUEUED = new java.util.HashSet<>();
    private static final java.util.Map<String, java.util.Map<Long, java.util.Set<UUID>>> INDEX =
            new java.util.HashMap<>();
    private static boolean indexed;
    private static int ticks;

    /** Builds the chunk index from the saved records, unless already built. */
    private static synchronized void ensureIndex(MinecraftServer server) {
        // The flag is set before building, so a call made during the build does not start a second
        // build.
        if (indexed) return;
        indexed = true;
        INDEX.clear();
        for (var entry : Data.get(server).recs.entrySet()) {
            try {
                index(UUID.fromString(entry.getKey()), entry.getValue());
            } catch (IllegalArgumentException weg) {
                // Keys that are no UUID are skipped.
            }
        }
    }

    private static void index(UUID uuid, Rec rec) {
        java.util.Map<Long, java.util.Set<UUID>> byChunk =
                INDEX.computeIfAbsent(rec.dim(), d -> new HashMap<>());
        // An arithmetic shift floors block coordinates to chunk coordinates, also for negative
        // values. For example, minX -5 and maxX 20 give chunks -1, 0 and 1.
        for (int cx = rec.box().get(0) >> 4; cx <= rec.box().get(2) >> 4; cx++) {
            for (int cz = rec.box().get(1) >> 4; cz <= rec.box().get(3) >> 4; cz++) {
                byChunk.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz),
                        k -> new java.util.LinkedHashSet<>()).add(uuid);
            }
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(net.minecraftforge.event.level.ChunkEvent.Load e) {
        // Only queues the records covering this chunk; the check runs in the tick.
        if (!(e.getLevel() instanceof ServerLevel sl) || days() <= 0) return;
        ensureIndex(sl.m_7654_());
        // QUEUE and QUEUED are changed only under this lock, here and in onTick.
        synchronized (QUEUE) {
            java.util.Map<Long, java.util.Set<UUID>> byChunk =
                    INDEX.get(sl.m_46472_().m_135782_().toString());
            if (byChunk == null) return;
            java.util.Set<UUID> uuids = byChunk.get(e.getChunk().m_7697_().m_45588_());
            if (uuids == null) return;
            for (UUID uuid : uuids) {
                // QUEUED keeps a record in the queue once, even when several chunks of its box
                // load.
                if (QUEUED.add(uuid)) QUEUE.add(uuid);
            }
        }
    }

    /** Checks one queued record every 20 ticks. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Twenty ticks are one second at the normal tick rate, so at most one record is checked
        // per second.
        if (++ticks % 20 != 0) return;
        UUID uuid;
        synchronized (QUEUE) {
            uuid = QUEUE.poll();
            if (uuid == null) return;
            // The UUID leaves QUEUED before the check. A refused record is not queued again here;
            // it returns only when one of its chunks loads again.
            QUEUED.remove(uuid);
        }
        try {
            check(e.getServer(), uuid);
        } catch (RuntimeException | LinkageError ex) {
            // A failed check leaves the record saved and unqueued.
            LOG.warn("B7LOOTRESET check of {} failed ({})", uuid, ex.toString());
        }
    }

    /** Returns what happened or why the reset was refused. */
    public static String check(MinecraftServer server, UUID uuid) {
        Data data = Data.get(server);
        Rec rec = data.recs.get(uuid.toString());
        if (rec == null) return "no record";
        ServerLevel level = null;
        for (ServerLevel l : server.m_129785_()) {
            if (l.m_46472_().m_135782_().toString().equals(rec.dim())) level = l;
        }
        if (level == null) return "no level " + rec.dim(); // Dimension not loaded.
        int days = days();
        if (days <= 0) return "off";
        // With 7 days of 72000 ticks a record is due after 504000 active ticks. The product is a
        // long, so it does not overflow. If the clock went back, elapsed is negative and the
        // record stays not due.
        long elapsed = now(level) - rec.last();
        if (elapsed < days * ticksPerDay()) {
            return "not due (" + elapsed
                    + " of " + days * ticksPerDay() + " active ticks)";
        }
        // All chunks of the box must already be loaded.
        for (int cx = rec.box().get(0) >> 4; cx <= rec.box().get(2) >> 4; cx++) {
            for (int cz = rec.box().get(1) >> 4; cz <= rec.box().get(3) >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) == null) {
                    refusedChunks++;
                    return "chunks not all loaded";
                }
            }
        }
        // No player (spectators aside) within NEAR blocks of the box.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            double px = player.m_20185_();
            double pz = player.m_20189_();
            // The + 1 turns the inclusive max block into its far edge. For example, a box from x
            // 100 to 110 refuses players with x from 60 to 151. Height is ignored.
            if (px >= rec.box().get(0) - NEAR && px <= rec.box().get(2) + 1 + NEAR
                    && pz >= rec.box().get(1) - NEAR && pz <= rec.box().get(3) + 1 + NEAR) {
                refusedNear++;
                return "player near (" + player.m_36316_().getName() + ")";
            }
        }
        // The hook is read once, so a change during the check cannot mix two reset paths.
        java.util.function.BiFunction<ServerLevel, UUID, MissionLootReset.LootResult> hook = resetHook;
        // Other trigger kinds reset through their registered action.
        if (!"poi".equals(rec.kind())) {
            java.util.function.BiFunction<ServerLevel, UUID, Boolean> rerun
                    = KINDS.get(rec.kind());
            // An unregistered kind keeps its record, so a kind registered later can still reset
            // it.
            if (rerun == null) return "kind " + rec.kind() + " not registered (yet)";
            if (!Boolean.TRUE.equals(rerun.apply(level, uuid))) return "kind " + rec.kind() + ": not put back (yet)";
            data.recs.remove(uuid.toString());
            data.m_77762_();
            // The index is rebuilt at the next touch or chunk load, which drops the removed
            // record. A UUID still queued then gets "no record".
            indexed = false;
            resets++;
            return "reset " + rec.kind();
        }
        Object result;
        // Whatever the hook or executeLoot returns, the record is removed and counted as a reset.
        if (hook != null) {
            result = hook.apply(level, uuid);
        } else {
            // Default reset: look up the POI, prepare and execute the loot reset.
            java.util.function.Function<UUID, Optional<PoiRecord>> lookup = poiLookup;
            Optional<PoiRecord> poi = lookup != null ? lookup.apply(uuid)
                    : SettlementIndexSavedData.get(server).poi(uuid);
            if (poi.isEmpty()) return "POI not registered (yet)";
            Optional<MissionPropertyResetService.PreparedReset> prepared
                    = MissionLootReset.prepareLoot(level, poi.get());
            if (prepared.isEmpty()) return "prepare refused";
            result = MissionLootReset.executeLoot(level, prepared.get());
        }
        data.recs.remove(uuid.toString());
        data.m_77762_();
        indexed = false;
        resets++;
        return "reset " + result;
    }

    /** Replaces the POI lookup of the default reset when set. */
    public static volatile java.util.function.Function<UUID, Optional<PoiRecord>> poiLookup;
}
