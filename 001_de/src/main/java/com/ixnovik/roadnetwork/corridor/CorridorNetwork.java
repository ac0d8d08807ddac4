/*
 * Holds a world's planned road corridors, the settlements they serve and the set of feeder scan
 * cells. Each corridor is a list of centreline samples, and each sample carries a packed road
 * height and a build kind. Construction copies every input into unmodifiable collections, keeps
 * the first settlement per city id and rejects duplicate corridor ids, so a network never changes
 * once built. Growth goes through extend, which rebuilds a whole new network from the old lists
 * plus the additions and one more scanned cell. Cells are held as packed long keys made by cellKey
 * and split again by cellX and cellZ.
 */
package com.ixnovik.roadnetwork.corridor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The planned intercity road network of one world: corridors as sample polylines, the settlements
 * they connect and the feeder cells already scanned. Immutable; extensions return a new network.
 */
public final class CorridorNetwork {
    /** Distance between neighbouring samples of a corridor, in blocks. */
    public static final double SAMPLE_SPACING = 4.0;
    /** City id of a corridor that ends at a road-works site. */
    public static final String CONSTRUCTION = "construction";
    /** Prefix of corridor ids added by the feeder planner. */
    public static final String FEEDER_PREFIX = "feeder:";

    /** How a sample is built. SHARED samples lie on the pavement of another corridor. */
    public enum Kind {
        /**
         * The constant order is part of the stored format: the plan store writes each sample's
         * kind as its ordinal, so inserting or reordering constants changes how saved files read.
         */
        EARTHWORK,
        BRIDGE,
        TUNNEL,
        SHARED
    }

    /** One centreline point; {@code halfY} is the road level in half blocks. */
    public record Sample(double x, double z, int halfY, Kind kind) {
        /**
         * Rejects a null kind and a NaN or infinite x or z; halfY is not range checked.
         */
        public Sample {
            Objects.requireNonNull(kind, "kind");
            if (!Double.isFinite(x) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("non-finite sample");
            }
        }

        /** Road level in blocks. */
        public double y() {
            // Half blocks give the level a 0.5 block step: halfY 129 gives 64.5, and halfY -3
            // gives -1.5.
            return halfY / 2.0;
        }
    }

    /** One road from a city exit to another city, a junction or a construction end. */
    public record Corridor(String id, String fromCityId, String toCityId, double halfWidthBlocks,
                           List<Sample> samples) {
        public Corridor {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(fromCityId, "from city");
            Objects.requireNonNull(toCityId, "to city");
            // The samples are copied before the size check, so later changes to the caller's list
            // cannot alter the corridor; fewer than two samples would leave no segment to build.
            samples = List.copyOf(samples);
            if (samples.size() < 2) {
                throw new IllegalArgumentException("corridor " + id + " needs two samples");
            }
            // Written as a negated comparison so a NaN width fails as well as a zero or negative
            // one.
            if (!(halfWidthBlocks > 0.0)) {
                throw new IllegalArgumentException("corridor " + id + " has no width");
            }
        }

        public boolean feeder() {
            return id.startsWith(FEEDER_PREFIX);
        }

        public boolean construction() {
            return CONSTRUCTION.equals(toCityId);
        }

        /** Length along the samples in blocks. */
        public double length() {
            // Sums the horizontal distances between neighbours only, so height changes add
            // nothing; a step of dx 3 and dz 4 between two samples counts as 5 blocks.
            double length = 0.0;
            for (int i = 0; i + 1 < samples.size(); i++) {
                length += Math.hypot(samples.get(i + 1).x() - samples.get(i).x(),
                        samples.get(i + 1).z() - samples.get(i).z());
            }
            return length;
        }
    }

    /** A city the network connects (capital or additional settlement). */
    public record Settlement(String cityId, String biomeRole, int x, int z, int groundY) {
        public Settlement {
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(biomeRole, "biome role");
        }
    }

    private final long worldSeed;
    private final List<Corridor> corridors;
    private final Map<String, Settlement> settlements;
    private final Set<Long> scannedCells;

    public CorridorNetwork(long worldSeed, List<Corridor> corridors, List<Settlement> settlements,
                           Set<Long> scannedCells) {
        this.worldSeed = worldSeed;
        this.corridors = List.copyOf(corridors);
        // Insertion order is kept so settlements() lists cities in the order given, and
        // putIfAbsent makes the first record for a city id win over later duplicates.
        Map<String, Settlement> byId = new LinkedHashMap<>();
        for (Settlement settlement : settlements) {
            byId.putIfAbsent(settlement.cityId(), settlement);
        }
        this.settlements = Collections.unmodifiableMap(byId);
        // A sorted copy, so the cells iterate in ascending key order whatever set the caller
        // passed.
        this.scannedCells = Collections.unmodifiableSet(new TreeSet<>(scannedCells));
        // Corridor ids must be unique across the network; the check runs on the copied list and
        // throws before the object can be used.
        Set<String> ids = new TreeSet<>();
        for (Corridor corridor : this.corridors) {
            if (!ids.add(corridor.id())) {
                throw new IllegalArgumentException("duplicate corridor id " + corridor.id());
            }
        }
    }

    public long worldSeed() {
        return worldSeed;
    }

    public List<Corridor> corridors() {
        return corridors;
    }

    public List<Settlement> settlements() {
        // A fresh list on each call, in the insertion order of the settlement map.
        return List.copyOf(settlements.values());
    }

    public Optional<Settlement> settlement(String cityId) {
        return Optional.ofNullable(settlements.get(cityId));
    }

    public Optional<Corridor> corridor(String id) {
        // Linear scan over all corridors; with unique ids at most one can match.
        for (Corridor corridor : corridors) {
            if (corridor.id().equals(id)) {
                return Optional.of(corridor);
            }
        }
        return Optional.empty();
    }

    /** Feeder scan cells already handled. */
    public Set<Long> scannedCells() {
        return scannedCells;
    }

    public boolean cellScanned(long cellX, long cellZ) {
        return scannedCells.contains(cellKey(cellX, cellZ));
    }

    /** Packs a cell position into one key. */
    public static long cellKey(long cellX, long cellZ) {
        // The low 32 bits of cellX go to the high half and the low 32 bits of cellZ to the low
        // half, so keys round-trip for coordinates in int range: cellKey(1, -1) is 0x1FFFFFFFF,
        // which cellX splits back to 1 and cellZ to -1.
        return (cellX << 32) ^ (cellZ & 0xFFFFFFFFL);
    }

    public static long cellX(long key) {
        // The arithmetic shift keeps the sign of the high half.
        return key >> 32;
    }

    public static long cellZ(long key) {
        // Narrowing to int keeps the low 32 bits and restores a negative z from its two's
        // complement form.
        return (int) key;
    }

    /**
     * A network with the given corridors and settlements added and the cell marked scanned.
     * Settlements already present keep their first record.
     */
    public CorridorNetwork extend(List<Corridor> addedCorridors, List<Settlement> addedSettlements,
                                  long cellX, long cellZ) {
        // The old settlements go in ahead of the added ones, so the constructor's putIfAbsent
        // keeps the existing record for a repeated city id; an added corridor whose id is already
        // in use makes the constructor throw.
        List<Corridor> nextCorridors = new ArrayList<>(corridors);
        nextCorridors.addAll(addedCorridors);
        List<Settlement> nextSettlements = new ArrayList<>(settlements.values());
        nextSettlements.addAll(addedSettlements);
        Set<Long> nextCells = new TreeSet<>(scannedCells);
        // Marking an already scanned cell again leaves the set unchanged.
        nextCells.add(cellKey(cellX, cellZ));
        return new CorridorNetwork(worldSeed, nextCorridors, nextSettlements, nextCells);
    }

    /** Corridor count by kind of end, for logs. */
    public Map<String, Integer> census() {
        Map<String, Integer> census = new TreeMap<>();
        for (Corridor corridor : corridors) {
            // The feeder test runs first, so a feeder corridor that ends at a construction site
            // counts as feeder; the TreeMap returns the keys in alphabetical order.
            String key = corridor.feeder() ? "feeder" : corridor.construction() ? "construction" : "intercity";
            census.merge(key, 1, Integer::sum);
        }
        return census;
    }

    @Override
    public boolean equals(Object other) {
        // Corridor order matters for equality, while settlements compare as a map by content only;
        // hashCode uses the same four fields.
        return other instanceof CorridorNetwork network
                && worldSeed == network.worldSeed
                && corridors.equals(network.corridors)
                && settlements.equals(network.settlements)
                && scannedCells.equals(network.scannedCells);
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldSeed, corridors, settlements, scannedCells);
    }
}
