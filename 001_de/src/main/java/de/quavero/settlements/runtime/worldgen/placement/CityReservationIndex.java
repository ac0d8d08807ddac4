/*
 * Answers whether a structure centred at a block position would reach into a city disk of the
 * level that uses the given chunk-generator structure state. conflicts tests each disk from
 * reservations, which reads a static weak cache or, on a miss, uses layoutOf to find the level
 * whose m_7726_().m_255415_() is that same state object and turns each trader anchor of its
 * selected zone layout into one disk. The cache is shared across threads under LOCK. A state with
 * no server, level or layout gets an empty list and no cache entry.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import de.quavero.settlements.runtime.worldgen.v10.V10PilotRegionPolicy;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutRuntime;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * City reservations of one structure state: a disk of {@link #CITY_RESERVATION_RADIUS_BLOCKS}
 * around every trader anchor of the macro layout the state's level generates with. A structure
 * conflicts when its footprint radius plus clearance reaches into any disk.
 */
public final class CityReservationIndex {
    /** Reserved radius of one city, the same extent the V10 pilot policy gives its city. */
    public static final int CITY_RESERVATION_RADIUS_BLOCKS = V10PilotRegionPolicy.PILOT_RADIUS_BLOCKS;

    /**
     * Guards RESERVATIONS, since WeakHashMap is not synchronized; it is held only for map reads
     * and writes, never during the layout lookup.
     */
    private static final Object LOCK = new Object();
    /** Weak keys: an entry vanishes with its structure state. */
    private static final Map<ChunkGeneratorStructureState, List<Reservation>> RESERVATIONS = new WeakHashMap<>();

    private CityReservationIndex() {
    }

    public static boolean conflicts(
            ChunkGeneratorStructureState state,
            ResourceLocation structureId,
            int blockX,
            int blockZ,
            int horizontalRadiusBlocks,
            int clearanceBlocks) {
        Objects.requireNonNull(state, "structure state");
        Objects.requireNonNull(structureId, "structure id");
        // Negative inputs throw even when the state has no reservations at all.
        if (horizontalRadiusBlocks < 0 || clearanceBlocks < 0) {
            throw new IllegalArgumentException("structure radius and clearance must not be negative");
        }
        // Computed in long, since the squared distance of points about 46,341 blocks apart already
        // exceeds int range.
        long reach = (long) horizontalRadiusBlocks + clearanceBlocks;
        for (Reservation reservation : reservations(state)) {
            long limit = reach + reservation.radiusBlocks();
            long dx = (long) blockX - reservation.x();
            long dz = (long) blockZ - reservation.z();
            // Strictly less, so touching is allowed: radius 32 plus clearance 8 plus the 256-block
            // city gives limit 296, so a centre 296 blocks east of an anchor passes and one 295
            // blocks east conflicts.
            if (dx * dx + dz * dz < limit * limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cached reservations of the state, or those of the level whose generator state it is.
     * A state whose level or layout is not known yet has none, and nothing is cached for it.
     */
    static List<Reservation> reservations(ChunkGeneratorStructureState state) {
        synchronized (LOCK) {
            List<Reservation> cached = RESERVATIONS.get(state);
            if (cached != null) {
                return cached;
            }
        }
        // Runs without LOCK; two callers that miss at once may both compute, but putIfAbsent keeps
        // the first list and both return that one.
        Optional<ZoneLayoutSnapshot> layout = layoutOf(state);
        if (layout.isEmpty()) {
            // Not cached, so once the level and its layout are known a later call fills the entry.
            return List.of();
        }
        List<Reservation> computed = layout.get().traderAnchors().stream()
                .map(anchor -> new Reservation(anchor.anchorId(), anchor.x(), anchor.z(),
                        CITY_RESERVATION_RADIUS_BLOCKS))
                .toList();
        synchronized (LOCK) {
            RESERVATIONS.putIfAbsent(state, computed);
            return RESERVATIONS.get(state);
        }
    }

    private static Optional<ZoneLayoutSnapshot> layoutOf(ChunkGeneratorStructureState state) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return Optional.empty();
        }
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_7726_().m_255415_() == state) {
                return ZoneLayoutRuntime.selectedLayout(level);
            }
        }
        return Optional.empty();
    }

    /** One reserved city disk. */
    record Reservation(String cityId, int x, int z, int radiusBlocks) {
    }
}
