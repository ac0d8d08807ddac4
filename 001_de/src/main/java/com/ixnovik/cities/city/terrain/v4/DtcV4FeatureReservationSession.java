/*
 * Keeps a static registry of reservation sessions keyed by server, each tied to one chunk
 * generator, and answers worldgen column queries by finding the session whose generator is the one
 * asked about. bind must come first for a server and rejects a second bind or a generator already
 * in use. publishAdditionalCityPlan then adds spans to that session, and clear removes it. Queries
 * combine the regional plan's protection zones with the additional-city spans, and the
 * road-corridor and Pine-exterior queries mark columns a feature may still write. Registry changes
 * are synchronized on the class, while the additional-city index is replaced as a whole immutable
 * map, so queries read it without the lock.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Per-server record of the columns that foreign worldgen features (anything not written by
 * Cities) must leave alone: the protected capital footprints of the bound regional plan and the
 * reservations of every additional city published since. Lookups go by the chunk generator, so
 * feature code that only sees its generator can ask.
 */
public final class DtcV4FeatureReservationSession {
    /** Additional-city spans are bucketed by 256-block cell for lookup. */
    private static final int CELL_SHIFT = 8;
    /**
     * Columns to either side of a gateway's axis that a road corridor writes along a capital's
     * lead: the corridor's half width (5.5 blocks from the axis) and the farther of the verge it
     * clears (5 more) and a sign beside it (2 more, at most 7 cells wide), so 14.5 blocks.
     */
    static final int ROAD_APPROACH_HALF_WIDTH_BLOCKS = 14;

    /**
     * Read and changed only inside the class's synchronized static methods.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new HashMap<>();

    private DtcV4FeatureReservationSession() {
    }

    /** Binds the reservations of one server's prepared V4 plan to its generator. */
    public static synchronized void bind(
            MinecraftServer server,
            DtcV4ChunkGenerator generator,
            MandatoryCapitalRegionsV4 regionalPlan,
            CapitalTerrainPlanV4 pinePlan,
            DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(generator, "generator");
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(pinePlan, "Pine plan");
        Objects.requireNonNull(detailPlanSetKind, "detail-plan set kind");
        // One session per server; clear must run before the server can bind again.
        if (SESSIONS.containsKey(server)) {
            throw new IllegalStateException("V4 feature reservations are already bound for this server");
        }
        // Generators are compared by reference. Queries find the session by generator and return
        // the first match, so two sessions sharing one generator would make lookups ambiguous.
        for (Session other : SESSIONS.values()) {
            if (other.generator == generator) {
                throw new IllegalStateException("V4 generator already carries another server's reservations");
            }
        }
        // Copied into an EnumMap so the session iterates roles in declaration order and later
        // changes to the caller's map do not reach it.
        EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detail =
                new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
        detail.putAll(Objects.requireNonNull(detailPlansByRole, "detail plans by role"));
        // Every detail plan is checked against the regional plan for its role before anything is
        // stored, so a failing check leaves the registry unchanged.
        detail.forEach((role, plan) -> plan.requireBoundTo(regionalPlan, role));
        // Reference comparison: the separately passed Pine plan must be the same object as the
        // PINE_FOREST entry, and a missing entry (null) also fails.
        if (detail.get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) != pinePlan) {
            throw new IllegalArgumentException("Pine plan differs from the role-indexed map");
        }
        SESSIONS.put(server, new Session(generator, regionalPlan, pinePlan, detailPlanSetKind,
                Collections.unmodifiableMap(detail)));
    }

    /** Drops the server's reservations; a server without any is left as is. */
    public static synchronized void clear(MinecraftServer server) {
        SESSIONS.remove(Objects.requireNonNull(server, "server"));
    }

    /** Adds one additional city's terrain and structure reservations to the bound session. */
    public static synchronized void publishAdditionalCityPlan(
            MinecraftServer server,
            DtcV4ChunkGenerator generator,
            DtcV4AdditionalCityTerrainPlan plan) {
        Objects.requireNonNull(plan, "additional-city terrain plan");
        Session session = SESSIONS.get(Objects.requireNonNull(server, "server"));
        // The generator must be the very object that was bound; a session found only through the
        // server is not enough.
        if (session == null || session.generator != generator) {
            throw new IllegalStateException("No V4 feature reservation session for this server and generator");
        }
        if (plan.worldSeed() != session.regionalPlan.worldSeed()) {
            throw new IllegalArgumentException("Additional-city plan belongs to another world seed");
        }
        // Terrain and structure spans go into one index, so a column is reserved when it lies in
        // either list; duplicate spans only repeat entries.
        List<MandatoryCapitalRegionsV4.RowSpan> spans = new ArrayList<>();
        plan.terrainReservations().forEach(span -> spans.add(
                new MandatoryCapitalRegionsV4.RowSpan(span.z(), span.minX(), span.maxX())));
        plan.structureReservations().forEach(span -> spans.add(
                new MandatoryCapitalRegionsV4.RowSpan(span.z(), span.minX(), span.maxX())));
        session.addSpans(spans);
    }

    /** Whether a foreign feature must not write column x, z of the generator's world. */
    public static boolean blocksForeignFeatureAt(ChunkGenerator generator, int x, int z) {
        // requireSession throws when the generator has no session, so a query before bind or after
        // clear fails instead of answering false.
        Session session = requireSession(generator);
        return blocksForeignFeatureAt(session.regionalPlan, x, z) || session.additionalReserved(x, z);
    }

    /** Whether column x, z lies inside a protected capital footprint of the regional plan. */
    public static boolean blocksForeignFeatureAt(MandatoryCapitalRegionsV4 regions, int x, int z) {
        for (MandatoryCapitalRegionsV4.ProtectionZone zone : regions.protectionZones()) {
            if (zone.contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a road corridor feature may write the reserved column x, z: only inside a capital
     * gateway's approach, where the road leads out of the city.
     */
    public static boolean allowsRoadCorridorWriteAt(ChunkGenerator generator, int x, int z) {
        // Scans every gateway of every anchor. The answer does not itself test whether x, z is
        // reserved, so callers combine it with blocksForeignFeatureAt.
        Session session = requireSession(generator);
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : session.regionalPlan.anchors()) {
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : anchor.gateways()) {
                if (roadApproach(gateway).contains(x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A gateway's strip along its length, widened across its axis to the columns a road corridor
     * writes along the capital's lead: {@link #ROAD_APPROACH_HALF_WIDTH_BLOCKS} to either side.
     */
    static MandatoryCapitalRegionsV4.Bounds roadApproach(MandatoryCapitalRegionsV4.GatewayRequirement gateway) {
        MandatoryCapitalRegionsV4.Bounds gate = gateway.bounds();
        // Only the cross-axis is widened, by ROAD_APPROACH_HALF_WIDTH_BLOCKS less the gateway's
        // own half width, so the gate's extent along its axis is kept. East and west gateways run
        // along x and widen in z; north and south gateways widen in x.
        int widen = ROAD_APPROACH_HALF_WIDTH_BLOCKS - MandatoryCapitalRegionPlannerV4.GATEWAY_HALF_WIDTH_BLOCKS;
        return switch (gateway.direction()) {
            case EAST, WEST -> new MandatoryCapitalRegionsV4.Bounds(
                    gate.minX(), gate.minZ() - widen, gate.maxX(), gate.maxZ() + widen);
            case NORTH, SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                    gate.minX() - widen, gate.minZ(), gate.maxX() + widen, gate.maxZ());
        };
    }

    /** Whether column x, z is the Pine capital's exterior surface just west of its west gateway. */
    public static boolean ownsPineGatewayExteriorSurface(ChunkGenerator generator, int x, int z) {
        Session session = requireSession(generator);
        return PineGatewayExteriorSurface.ownsColumn(session.regionalPlan, session.pinePlan, x, z);
    }

    /**
     * Synchronized so the scan never sees the map while bind or clear is changing it. A generator
     * that was never bound, including any non-V4 generator, matches no session and throws.
     */
    private static synchronized Session requireSession(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "generator");
        for (Session session : SESSIONS.values()) {
            if (session.generator == generator) {
                return session;
            }
        }
        throw new IllegalStateException("No V4 feature reservation session is bound to this generator");
    }

    private static final class Session {
        private final DtcV4ChunkGenerator generator;
        private final MandatoryCapitalRegionsV4 regionalPlan;
        private final CapitalTerrainPlanV4 pinePlan;
        private final DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind;
        private final Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole;
        /** Cell key to the additional-city spans touching that cell; replaced, never mutated. */
        private volatile Map<Long, List<MandatoryCapitalRegionsV4.RowSpan>> additionalByCell = Map.of();

        private Session(
                DtcV4ChunkGenerator generator,
                MandatoryCapitalRegionsV4 regionalPlan,
                CapitalTerrainPlanV4 pinePlan,
                DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
                Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole) {
            this.generator = generator;
            this.regionalPlan = regionalPlan;
            this.pinePlan = pinePlan;
            this.detailPlanSetKind = detailPlanSetKind;
            this.detailPlansByRole = detailPlansByRole;
        }

        /**
         * Copy-on-write: each cell list is copied, the span is added to every cell its x range
         * crosses in its row's cell, and the lists and map are frozen before a single volatile
         * write publishes them. For example, z 300 with x 200..520 is cell row 1, so the span
         * lands in cells 0, 1 and 2. Calls arrive only from the synchronized publish method, so
         * two additions cannot lose each other's spans.
         */
        private void addSpans(List<MandatoryCapitalRegionsV4.RowSpan> spans) {
            Map<Long, List<MandatoryCapitalRegionsV4.RowSpan>> next = new HashMap<>();
            additionalByCell.forEach((key, list) -> next.put(key, new ArrayList<>(list)));
            for (MandatoryCapitalRegionsV4.RowSpan span : spans) {
                int cellZ = span.z() >> CELL_SHIFT;
                for (int cellX = span.minX() >> CELL_SHIFT; cellX <= span.maxX() >> CELL_SHIFT; cellX++) {
                    next.computeIfAbsent(cellKey(cellX, cellZ), key -> new ArrayList<>()).add(span);
                }
            }
            next.replaceAll((key, list) -> List.copyOf(list));
            additionalByCell = Map.copyOf(next);
        }

        /**
         * Reads the volatile index once and looks only at the cell holding x, z, because that list
         * holds every span crossing the cell. The exact row and x range are then checked; x = -5
         * falls in cell -1.
         */
        private boolean additionalReserved(int x, int z) {
            List<MandatoryCapitalRegionsV4.RowSpan> spans =
                    additionalByCell.get(cellKey(x >> CELL_SHIFT, z >> CELL_SHIFT));
            if (spans == null) {
                return false;
            }
            for (MandatoryCapitalRegionsV4.RowSpan span : spans) {
                if (span.z() == z && x >= span.minX() && x <= span.maxX()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same packing as the column key in DtcV4AdditionalCityTerrainPlan: cell x high, cell z
         * masked low, so negative cells stay distinct.
         */
        private static long cellKey(int cellX, int cellZ) {
            return ((long) cellX << 32) ^ (cellZ & 0xFFFF_FFFFL);
        }
    }
}
