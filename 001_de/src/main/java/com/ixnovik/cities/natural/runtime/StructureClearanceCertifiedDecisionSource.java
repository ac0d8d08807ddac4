/*
 * Wraps another chunk decision source and lets a MATERIALIZE decision through only where a live
 * structure probe finds no potential structure start that could reach the chunk. Each city is
 * scanned once, over the chunk rectangle its circle can touch, and the scan is cached by city id
 * for that city's other chunks. The variants differ only in the state passed to the private
 * constructor. Non-materializing turns every MATERIALIZE into suppression, and capitalFirst
 * answers outside for capital chunks before the wrapped source is asked.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.model.NaturalCity;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Additional-city decisions that only materialize where no potential structure start reaches:
 * each city's chunks are scanned once by the live structure probe, and a chunk a start may reach
 * stays unwritten. A non-materializing source never writes, and a capital-first source leaves
 * every capital chunk to its capital.
 */
public final class StructureClearanceCertifiedDecisionSource implements NaturalCityChunkDecisionSource {
    private final NaturalCityChunkDecisionSource source;
    private final PotentialStructureConflictProbe probe;
    /**
     * False turns every materialization into suppression without scanning.
     */
    private final boolean materializing;
    /** Absolute capital chunks (x high, z low 32 bits); empty unless capitals come first. */
    private final Set<Long> capitalChunks;
    /**
     * Cached scans by city id; the same map object is handed to capitalFirst copies, so a scan
     * made through any of them serves all of them.
     */
    private final Map<String, PotentialStructureConflictProbe.Scan> scansByCity;

    private StructureClearanceCertifiedDecisionSource(
            NaturalCityChunkDecisionSource source,
            PotentialStructureConflictProbe probe,
            boolean materializing,
            Set<Long> capitalChunks,
            Map<String, PotentialStructureConflictProbe.Scan> scansByCity) {
        this.source = Objects.requireNonNull(source, "decision source");
        this.probe = Objects.requireNonNull(probe, "structure probe");
        this.materializing = materializing;
        // Copied, so later changes to the caller's set do not reach this source.
        this.capitalChunks = Set.copyOf(capitalChunks);
        this.scansByCity = scansByCity;
    }

    /** Physical decisions, each materialized chunk certified against the structure probe. */
    public static StructureClearanceCertifiedDecisionSource physical(
            PhysicalNaturalCityDecisionResolver resolver, PotentialStructureConflictProbe probe) {
        return new StructureClearanceCertifiedDecisionSource(resolver, probe, true, Set.of(),
                new ConcurrentHashMap<>());
    }

    /** Decisions of a source that is not physical: inside a city nothing is written. */
    public static StructureClearanceCertifiedDecisionSource nonMaterializing(
            NaturalCityChunkDecisionSource source, PotentialStructureConflictProbe probe) {
        return new StructureClearanceCertifiedDecisionSource(source, probe, false, Set.of(),
                new ConcurrentHashMap<>());
    }

    /**
     * The same decisions, except that every chunk of a capital belongs to the capital: there the
     * additional cities are outside. The capitals' own clearance must come from the same structure
     * policy as the probe.
     */
    public static StructureClearanceCertifiedDecisionSource capitalFirst(
            CapitalSettlementLayout capitals,
            PotentialStructureConflictProbe.Scan capitalClearance,
            StructureClearanceCertifiedDecisionSource decisions) {
        Objects.requireNonNull(capitals, "capital layout");
        Objects.requireNonNull(capitalClearance, "capital structure clearance");
        Objects.requireNonNull(decisions, "certified decisions");
        // The capital clearance and the additional-city scans must come from one structure policy,
        // compared by its root hash.
        if (!capitalClearance.structurePolicyRootSha256().equals(decisions.probe.structurePolicyRootSha256())) {
            throw new IllegalArgumentException("Capital clearance and decisions use different structure policies");
        }
        // Starts from the wrapped source's capital chunks, so applying capitalFirst twice keeps
        // both sets of capitals.
        Set<Long> chunks = new HashSet<>(decisions.capitalChunks);
        for (CapitalCity capital : capitals.capitals()) {
            for (CityChunk chunk : capital.shape().chunks()) {
                chunks.add(key(capital.absoluteChunkX(chunk), capital.absoluteChunkZ(chunk)));
            }
        }
        return new StructureClearanceCertifiedDecisionSource(decisions.source, decisions.probe,
                decisions.materializing, chunks, decisions.scansByCity);
    }

    @Override
    public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
        // Capital chunks are answered before the wrapped source is asked, so that source never
        // sees them.
        if (capitalChunks.contains(key(chunkX, chunkZ))) {
            return NaturalCityChunkDecision.outside();
        }
        NaturalCityChunkDecision decision = source.decisionFor(chunkX, chunkZ);
        // Only MATERIALIZE needs certification; other decisions pass through unchanged.
        if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE) {
            return decision;
        }
        NaturalCity city = decision.city().orElseThrow();
        if (!materializing) {
            return NaturalCityChunkDecision.suppressed(city).at(chunkX, chunkZ);
        }
        // Called for every certified chunk, even when the city's scan is already cached.
        probe.requireLive();
        // The scan covers the city's whole rectangle at once; later chunks of the same city read
        // it from the cache.
        PotentialStructureConflictProbe.Scan scan = scansByCity.computeIfAbsent(city.id(),
                id -> probe.scan(chunksOf(city)));
        return scan.blocks(chunkX, chunkZ)
                ? NaturalCityChunkDecision.suppressed(city).at(chunkX, chunkZ)
                : decision;
    }

    /** The chunks a city's circle can touch. */
    private static PotentialStructureConflictProbe.Rectangle chunksOf(NaturalCity city) {
        // floorDiv rounds toward negative infinity, so negative block positions land in the right
        // chunk: anchor x -10 with radius 20 spans blocks -30 to 10, which is chunks -2 to 0.
        int radius = city.radiusBlocks();
        return new PotentialStructureConflictProbe.Rectangle(
                Math.floorDiv(city.anchor().x() - radius, 16), Math.floorDiv(city.anchor().z() - radius, 16),
                Math.floorDiv(city.anchor().x() + radius, 16), Math.floorDiv(city.anchor().z() + radius, 16));
    }

    private static long key(int chunkX, int chunkZ) {
        // Same packing as the resolver's prefetch keys: x in the high 32 bits, z masked into the
        // low 32.
        return (long) chunkX << 32 ^ chunkZ & 0xffffffffL;
    }
}
