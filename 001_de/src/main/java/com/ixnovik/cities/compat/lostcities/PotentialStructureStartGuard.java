/*
 * Resolves the avoided-structure policy from the Lost Cities config and the structure sets of a
 * generator's structure state, and hashes it into a canonical SHA-256 root that callers pin and
 * compare later. check scans one footprint against a pin and returns a Decision. prepare builds a
 * PreparedProbe that scans chunk rectangles; for a server level it also owns a reservation
 * adapter, a surface-biome eligibility and a mineshaft forecast, whose roots are chained into the
 * policy root. Level captures are reused through two weakly keyed static caches under the class
 * lock. Only exact vanilla placements and two named, reflectively verified subclasses are
 * accepted.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mcjty.lostcities.setup.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/**
 * Resolves Lost Cities' avoided-structure configuration together with the placement lattices of the
 * current structure state, and checks or scans chunk areas for potential starts of those
 * structures. Unsupported placements and resolution failures fail closed.
 */
public final class PotentialStructureStartGuard {
    /**
     * Upper bound, in UTF-8 bytes, of the debug text built by planningScanSummary.
     * appendPlanningCount reserves room against it before each per-set entry, and the finished
     * text is checked against it once more.
     */
    static final int MAX_PLANNING_SCAN_SUMMARY_BYTES = 16_384;
    /**
     * Chunk margin every probe scan adds around the request and uses again for projection. Both
     * prepare overloads reject a policy whose required neighbor margin is larger. The value is
     * also hashed into the geometry-bound root, so changing it changes every such root.
     */
    static final int MATERIALIZATION_NEIGHBOR_MARGIN = 1;
    /**
     * Depth is counted from 0 at the root element, so up to 33 nested levels pass. Every element
     * counts toward the node limit, including object values and array items.
     */
    private static final int MAX_JSON_DEPTH = 32;
    private static final int MAX_JSON_NODES = 100_000;
    // Bounded before canonical hashing so authority decisions cannot allocate an unbounded string.
    private static final int MAX_CANONICAL_JSON_BYTES = 1_048_576;
    /**
     * Read cap for the class bytes while hashing. Reading stops with an error as soon as the
     * running total passes it, before the exact length comparison is reached.
     */
    private static final int MAX_PLACEMENT_CLASS_BYTES = 65_536;
    /**
     * Declared name of the private config field that requireAvoidStructuresField opens
     * reflectively.
     */
    private static final String AVOID_STRUCTURES_FIELD = "AVOID_STRUCTURES";

    /**
     * Matched by name string instead of a class literal, so no compile-time link to that class is
     * needed. placementKind, requireBoundPlacementCodecType and the ResolvedPlacement constructor
     * all key City-Aware handling on this name.
     */
    static final String CITY_AWARE_RANDOM_SPREAD_CLASS_NAME =
            "de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement";
    /**
     * Codec type that the encoded JSON of the City-Aware class must carry;
     * requireBoundPlacementCodecType rejects that class under any other type.
     */
    static final String CITY_AWARE_RANDOM_SPREAD_CODEC_ID =
            "b7_settlements:city_aware_random_spread";
    /**
     * Second accepted random-spread subclass. It gets the same shape checks as the City-Aware
     * class but no byte hash, and it never carries reservation geometry.
     */
    static final String RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME =
            "net.mcreator.radiotowers.worldgen.ClearGroundRandomSpreadPlacement";
    static final String RADIO_TOWERS_RANDOM_SPREAD_CODEC_ID =
            "radiotowers:clear_ground_random_spread";

    // Exact SHA-256 and byte length of the accepted Settlements placement class.
    static final String CITY_AWARE_RANDOM_SPREAD_CLASS_SHA256 =
            "084849f1324b0c059170d2186a599b6a5674a2cb609fb2ace2a44a92d2f32072";
    /**
     * Exact length the hashed class stream must have, compared together with the digest. It lies
     * below MAX_PLACEMENT_CLASS_BYTES, so the read cap never cuts off a matching class.
     */
    private static final int CITY_AWARE_RANDOM_SPREAD_CLASS_BYTES = 15_836;

    // Caches the Class reference that already passed verification.
    private static volatile Class<?> verifiedCityAwareRandomSpreadClass;

    /**
     * Single-entry verification cache for the RADIO_TOWERS class, written only under the class
     * lock after verification succeeds and read first without the lock through this volatile
     * field.
     */
    private static volatile Class<?> verifiedRadioTowersRandomSpreadClass;

    // One source-identified capture is shared until its sources change or its owner closes.
    private static GeometryCache reservationGeometryCache;
    /**
     * Last surface-biome capture. Like reservationGeometryCache it is read and replaced only
     * inside static synchronized methods, so both caches are guarded by the same class lock.
     */
    private static SurfaceBiomeEligibilityCache surfaceBiomeEligibilityCache;

    /**
     * Used only for the debug summary of planning-view scans.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private PotentialStructureStartGuard() {
    }

    /**
     * Outcome of check. CLEAR alone permits materialization. POLICY_ROOT_MISMATCH and
     * INSUFFICIENT_NEIGHBOR_MARGIN are returned before any scan. POTENTIAL_START names the first
     * chunk found. FAIL_CLOSED covers any runtime exception or linkage error.
     */
    public enum Status {
        CLEAR,
        POTENTIAL_START,
        POLICY_ROOT_MISMATCH,
        INSUFFICIENT_NEIGHBOR_MARGIN,
        FAIL_CLOSED
    }

    /** Canonical structure-policy root hash. */
    public record PolicyPin(String rootHashSha256) {
        /**
         * The length check rejects wrong sizes with a plain message before parsing; 64 valid hex
         * digits always yield 32 bytes. The lowercase error is thrown inside the try, so it is
         * also caught and rewrapped, arriving as the cause of the generic invalid-hash exception.
         */
        public PolicyPin {
            Objects.requireNonNull(rootHashSha256, "policy root hash");
            if (rootHashSha256.length() != 64) {
                throw new IllegalArgumentException("Policy root hash must contain 64 hex digits");
            }
            try {
                // HexFormat accepts uppercase digits; the round trip rejects anything but
                // canonical lowercase.
                byte[] canonical = HexFormat.of().parseHex(rootHashSha256);
                if (!HexFormat.of().formatHex(canonical).equals(rootHashSha256)) {
                    throw new IllegalArgumentException("Policy root hash must be lowercase canonical hex");
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid policy SHA-256 root hash", e);
            }
        }
    }

    /** Guard result with the effective policy root hash. */
    public record Decision(Status status, String effectiveRootHashSha256, String detail) {
        /**
         * effectiveRootHashSha256 is not required: check returns FAIL_CLOSED with a null root when
         * it received no pin.
         */
        public Decision {
            Objects.requireNonNull(status, "guard status");
            Objects.requireNonNull(detail, "guard detail");
        }

        /**
         * Every other status, FAIL_CLOSED included, blocks materialization.
         */
        public boolean allowsMaterialization() {
            return status == Status.CLEAR;
        }
    }

    /**
     * Read twice during each source resolution. Record equality of the sorted ID list and the
     * three flags is what detects a config change made during the capture.
     */
    private record LostCitiesConfigSnapshot(List<String> configuredAvoidedIds, boolean avoidVillages,
            boolean avoidStructuresAdjacent, boolean avoidVillagesAdjacent) {
    }

    /**
     * One structure set of the policy, with the runtime placement used for scanning. The
     * reservation fields are filled only for the City-Aware class; resolve(ServerLevel) later
     * rebuilds the record with the suppression flag and combined envelope.
     */
    private record ResolvedPlacement(
            String structureSetId, PotentialStructureStartGuardCore.PlacementKind kind,
            StructurePlacement placement, List<String> structureMemberIds,
            String reservationStructureId, int reservationHorizontalRadiusBlocks,
            int reservationClearanceBlocks, boolean reservationSuppressionProven,
            PotentialStructureStartGuardCore.BlockEnvelope certifiedPhysicalEnvelope) {
        /**
         * Enforces the pairing rule: a reservation structure ID is present exactly when the
         * runtime class name is the City-Aware one, its distances lie in 0..4096, and proven
         * suppression needs an envelope. Every other placement must carry zeros, false and null.
         * Member IDs are copied and must be non-empty without null entries.
         */
        private ResolvedPlacement(
                String structureSetId, PotentialStructureStartGuardCore.PlacementKind kind,
                StructurePlacement placement, List<String> structureMemberIds,
                String reservationStructureId, int reservationHorizontalRadiusBlocks,
                int reservationClearanceBlocks, boolean reservationSuppressionProven,
                PotentialStructureStartGuardCore.BlockEnvelope certifiedPhysicalEnvelope) {
            Objects.requireNonNull(structureSetId, "structure-set ID");
            Objects.requireNonNull(kind, "placement kind");
            Objects.requireNonNull(placement, "structure placement");
            List<String> copiedMembers =
                    List.copyOf(Objects.requireNonNull(structureMemberIds, "structure member IDs"));
            if (copiedMembers.isEmpty() || copiedMembers.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException(
                        "Resolved placement has no complete structure-member identity");
            }
            // Reservation geometry may only accompany the exact City-Aware runtime placement class.
            boolean cityAwarePlacement = reservationStructureId != null;
            if (cityAwarePlacement != CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placement.getClass().getName())) {
                throw new IllegalArgumentException("Reservation geometry differs from placement runtime type");
            }
            if (cityAwarePlacement) {
                requireCanonicalIdentifier(reservationStructureId, "reservation structure ID");
                requireReservationDistance(reservationHorizontalRadiusBlocks, "horizontal radius");
                requireReservationDistance(reservationClearanceBlocks, "clearance");
                if (reservationSuppressionProven && certifiedPhysicalEnvelope == null) {
                    throw new IllegalArgumentException(
                            "Reservation-safe geometry lacks its exact physical envelope");
                }
            } else if (reservationHorizontalRadiusBlocks != 0
                    || reservationClearanceBlocks != 0
                    || reservationSuppressionProven
                    || certifiedPhysicalEnvelope != null) {
                throw new IllegalArgumentException(
                        "Non-reservation placement carries reservation geometry");
            }
            this.structureSetId = structureSetId;
            this.kind = kind;
            this.placement = placement;
            this.structureMemberIds = copiedMembers;
            this.reservationStructureId = reservationStructureId;
            this.reservationHorizontalRadiusBlocks = reservationHorizontalRadiusBlocks;
            this.reservationClearanceBlocks = reservationClearanceBlocks;
            this.reservationSuppressionProven = reservationSuppressionProven;
            this.certifiedPhysicalEnvelope = certifiedPhysicalEnvelope;
        }

        /**
         * Derived from the reservation ID, which the constructor ties to the runtime class, so
         * this equals a runtime class check.
         */
        boolean isCityAware() {
            return reservationStructureId != null;
        }

        /**
         * Also true for every placement whose suppression is proven, since the constructor demands
         * an envelope for those.
         */
        boolean hasCertifiedPhysicalEnvelope() {
            return certifiedPhysicalEnvelope != null;
        }
    }

    /**
     * Policy at one resolution stage. Source resolution fills only the identity, the placements
     * and the capability root; resolve(ServerLevel) adds the geometry and surface-biome pairs.
     * rawRootHashSha256 keeps the capability-bound source root while rootHashSha256 grows with
     * each binding.
     */
    private record ResolvedPolicy(
            PotentialStructureStartGuardCore.PolicyIdentity identity,
            List<ResolvedPlacement> placements, String reservationCapabilityRootSha256,
            String reservationGeometryRootSha256,
            DtcSinglePieceReservationGeometry.Snapshot reservationGeometrySnapshot,
            String surfaceBiomeEligibilityRootSha256,
            DtcNativeSurfaceBiomeEligibility.Snapshot surfaceBiomeEligibilitySnapshot,
            String rawRootHashSha256, String rootHashSha256) {
        /**
         * Each optional root travels together with its snapshot or is absent together with it. The
         * biome, raw and effective roots are checked for canonical hex here; the geometry root is
         * checked by resolve(ServerLevel) before it gets here.
         */
        private ResolvedPolicy(
                PotentialStructureStartGuardCore.PolicyIdentity identity,
                List<ResolvedPlacement> placements, String reservationCapabilityRootSha256,
                String reservationGeometryRootSha256,
                DtcSinglePieceReservationGeometry.Snapshot reservationGeometrySnapshot,
                String surfaceBiomeEligibilityRootSha256,
                DtcNativeSurfaceBiomeEligibility.Snapshot surfaceBiomeEligibilitySnapshot,
                String rawRootHashSha256, String rootHashSha256) {
            Objects.requireNonNull(identity, "policy identity");
            List<ResolvedPlacement> copiedPlacements =
                    List.copyOf(Objects.requireNonNull(placements, "resolved placements"));
            if ((reservationGeometryRootSha256 == null)
                    != (reservationGeometrySnapshot == null)) {
                throw new IllegalArgumentException(
                        "Reservation geometry root and snapshot must be bound together");
            }
            if ((surfaceBiomeEligibilityRootSha256 == null)
                    != (surfaceBiomeEligibilitySnapshot == null)) {
                throw new IllegalArgumentException(
                        "Surface-biome eligibility root and snapshot must be bound together");
            }
            if (surfaceBiomeEligibilityRootSha256 != null) {
                requireCanonicalSha256(surfaceBiomeEligibilityRootSha256,
                        "surface-biome eligibility root");
            }
            requireCanonicalSha256(rawRootHashSha256, "raw policy root");
            requireCanonicalSha256(rootHashSha256, "effective policy root");
            this.identity = identity;
            this.placements = copiedPlacements;
            this.reservationCapabilityRootSha256 = reservationCapabilityRootSha256;
            this.reservationGeometryRootSha256 = reservationGeometryRootSha256;
            this.reservationGeometrySnapshot = reservationGeometrySnapshot;
            this.surfaceBiomeEligibilityRootSha256 = surfaceBiomeEligibilityRootSha256;
            this.surfaceBiomeEligibilitySnapshot = surfaceBiomeEligibilitySnapshot;
            this.rawRootHashSha256 = rawRootHashSha256;
            this.rootHashSha256 = rootHashSha256;
        }
    }

    /** Weakly held source identities of a cached reservation-geometry capture. */
    private record GeometryCache(
            WeakReference<Object> resourceManager, WeakReference<HolderLookup.Provider> registryLookup,
            WeakReference<ChunkGeneratorStructureState> structureState,
            String rawPolicyRootSha256,
            DtcSinglePieceReservationGeometry.Snapshot snapshot) {
    }

    /** Weakly held source identities and structures of a cached surface-biome capture. */
    private record SurfaceBiomeEligibilityCache(
            WeakReference<ServerLevel> level,
            WeakReference<HolderLookup.Provider> registryLookup,
            WeakReference<ChunkGeneratorStructureState> structureState,
            WeakReference<Object> generator,
            WeakReference<Object> biomeSource,
            WeakReference<Object> randomState,
            WeakReference<Object> climateSampler,
            Map<String, WeakReference<Structure>> structures,
            String basePolicyRootSha256,
            DtcNativeSurfaceBiomeEligibility.Snapshot snapshot) {
    }

    /**
     * Resolves the source policy without any level capture. Its root is what prepare and check
     * with the same registry lookup and state compare against.
     */
    public static PolicyPin pin(HolderLookup.Provider registryLookup, ChunkGeneratorStructureState state) {
        return new PolicyPin(resolve(registryLookup, state).rootHashSha256());
    }

    /**
     * Pins the level-bound root, which additionally binds reservation geometry and surface-biome
     * eligibility; this is the root prepare(ServerLevel, PolicyPin) expects.
     */
    public static PolicyPin pin(ServerLevel level) {
        return new PolicyPin(resolve(Objects.requireNonNull(level, "server level")).rootHashSha256());
    }

    /**
     * Re-resolves the source policy and refuses to build a probe if the root moved since pinning
     * or if the policy needs a wider neighbor margin than MATERIALIZATION_NEIGHBOR_MARGIN. With no
     * adapter and no forecast, the probe's planning view is the probe itself.
     */
    public static PotentialStructureConflictProbe prepare(
            HolderLookup.Provider registryLookup, ChunkGeneratorStructureState state, PolicyPin pin) {
        Objects.requireNonNull(pin, "pinned policy");
        ResolvedPolicy policy = resolve(registryLookup, state);
        if (!pin.rootHashSha256().equals(policy.rootHashSha256())) {
            throw new IllegalStateException(
                    "Potential-structure-start policy changed before probe preparation");
        }
        if (MATERIALIZATION_NEIGHBOR_MARGIN < policy.identity().requiredNeighborMargin()) {
            throw new IllegalStateException(
                    "Prepared conflict probe margin is below Lost Cities' effective minimum");
        }
        // Without a level there is no reservation adapter, biome eligibility, or mine forecast.
        return new PreparedProbe(state, policy, null, null, null);
    }

    /**
     * Resolves the level-bound policy, compares it with the pin and checks the margin, then opens
     * owned resources in order: surface-biome eligibility from the bound snapshot, then the
     * reservation adapter only if the policy carries a capability root. The returned probe takes
     * ownership of both.
     */
    public static PotentialStructureConflictProbe prepare(ServerLevel level, PolicyPin pin) {
        ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        Objects.requireNonNull(pin, "pinned policy");
        // Identity comparison with the level its server returns here; any other level of the same
        // server is refused.
        if (checkedLevel.m_7654_().m_129783_() != checkedLevel) {
            throw new IllegalArgumentException(
                    "Capital reservation probe requires the exact server Overworld");
        }
        // The state is read from the level at this call; the probe scans it and the mine forecast
        // is built on it.
        ChunkGeneratorStructureState state = checkedLevel.m_7726_().m_255415_();
        ResolvedPolicy policy = resolve(checkedLevel);
        if (!pin.rootHashSha256().equals(policy.rootHashSha256())) {
            throw new IllegalStateException(
                    "Potential-structure-start policy changed before runtime preparation");
        }
        if (MATERIALIZATION_NEIGHBOR_MARGIN < policy.identity().requiredNeighborMargin()) {
            throw new IllegalStateException(
                    "Prepared conflict probe margin is below Lost Cities' effective minimum");
        }

        DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility = null;
        DtcSettlementsCityReservations reservations = null;
        try {
            // resolve(ServerLevel) always supplies this snapshot; the check still stops
            // preparation before any resource opens if it is absent.
            if (policy.surfaceBiomeEligibilitySnapshot() == null) {
                throw new IllegalStateException(
                        "Runtime structure policy has no bound surface-biome snapshot");
            }
            surfaceBiomeEligibility =
                    DtcNativeSurfaceBiomeEligibility.prepare(
                            checkedLevel, policy.surfaceBiomeEligibilitySnapshot());
            // The snapshot's own root must equal the root recorded beside it, which is the one
            // hashed into the pinned policy root.
            if (!policy.surfaceBiomeEligibilityRootSha256()
                    .equals(policy.surfaceBiomeEligibilitySnapshot().rootSha256())) {
                throw new IllegalStateException(
                        "Prepared surface-biome eligibility differs from the policy root");
            }
            // A capability root exists only when some placement is City-Aware, so other policies
            // never open a reservation adapter.
            if (policy.reservationCapabilityRootSha256() != null) {
                reservations =
                        DtcSettlementsCityReservations.prepare(
                                checkedLevel.m_7654_(), state);
                // Comparing after the adapter opened catches a capability that changed between
                // policy resolution and preparation.
                if (!policy.reservationCapabilityRootSha256().equals(
                        DtcSettlementsCityReservations.capabilityRootSha256())) {
                    throw new IllegalStateException(
                            "Settlements reservation capability changed during preparation");
                }
            }
            return new PreparedProbe(
                    state, policy, reservations, surfaceBiomeEligibility,
                    new MineshaftInterventionForecast(checkedLevel, state));
        } catch (RuntimeException | Error e) {
            if (reservations != null) {
                try {
                    reservations.close();
                } catch (RuntimeException | Error cleanupFailure) {
                    e.addSuppressed(cleanupFailure);
                }
            }
            if (surfaceBiomeEligibility != null) {
                try {
                    surfaceBiomeEligibility.close();
                } catch (RuntimeException | Error cleanupFailure) {
                    e.addSuppressed(cleanupFailure);
                }
            }
            // A failed preparation drops the surface-biome capture it may have cached.
            clearSurfaceBiomeEligibilityCache(state, policy);
            throw e;
        }
    }

    /**
     * Stateless check of one footprint: resolve, compare with the pin, verify the margin, then
     * scan every placement over the expanded bounds and report the first hit. Example: a required
     * margin of 2 with neighborMargin 1 returns INSUFFICIENT_NEIGHBOR_MARGIN without scanning.
     */
    public static Decision check(
            HolderLookup.Provider registryLookup, ChunkGeneratorStructureState state,
            PotentialStructureStartGuardCore.Footprint footprint, int neighborMargin, PolicyPin pin) {
        // Taken before the try so FAIL_CLOSED can still report the pinned root; it is null when
        // pin is null, which then fails inside the try.
        String fallbackRoot = pin == null ? null : pin.rootHashSha256();
        try {
            Objects.requireNonNull(pin, "pinned policy");
            ResolvedPolicy current = resolve(registryLookup, state);
            if (!pin.rootHashSha256().equals(current.rootHashSha256())) {
                return new Decision(Status.POLICY_ROOT_MISMATCH, current.rootHashSha256(),
                        "Effective avoided-structure policy or placement identity changed");
            }
            int requiredMargin = current.identity().requiredNeighborMargin();
            if (neighborMargin < requiredMargin) {
                return new Decision(Status.INSUFFICIENT_NEIGHBOR_MARGIN, current.rootHashSha256(),
                        "Neighbor margin " + neighborMargin
                                + " is below Lost Cities' effective minimum " + requiredMargin);
            }

            PotentialStructureStartGuardCore.ScanBounds bounds =
                    PotentialStructureStartGuardCore.scanBounds(
                            Objects.requireNonNull(footprint, "footprint"), neighborMargin);
            // No adapter, planning flag or publication is passed, and source placements never
            // carry proven suppression, so every candidate that passes the lattice and frequency
            // checks is retained and the reservation query never runs here.
            for (ResolvedPlacement builtInPlacement : current.placements()) {
                Optional<ChunkPos> start = firstPotentialStart(
                        state, builtInPlacement, bounds, null, false, false);
                if (start.isPresent()) {
                    ChunkPos chunk = start.orElseThrow();
                    return new Decision(Status.POTENTIAL_START, current.rootHashSha256(),
                            "Potential " + builtInPlacement.kind().id()
                                    + " start for " + builtInPlacement.structureSetId()
                                    + " at chunk " + chunk.f_45578_ + "," + chunk.f_45579_);
                }
            }
            return new Decision(Status.CLEAR, current.rootHashSha256(),
                    "No avoided placement candidate in expanded footprint");
        } catch (RuntimeException | LinkageError e) {
            return new Decision(Status.FAIL_CLOSED, fallbackRoot,
                    e.getClass().getSimpleName() + ": " + Objects.toString(e.getMessage(), "guard resolution failed"));
        }
    }

    /**
     * Returns the retained candidate with the lowest chunk X, then lowest Z. The random-spread
     * loop visits X outermost and returns at its first hit; the concentric branch takes the
     * minimum under the same ordering. Kind and runtime class must still agree, or the call
     * throws.
     */
    private static Optional<ChunkPos> firstPotentialStart(
            ChunkGeneratorStructureState state, ResolvedPlacement builtInPlacement,
            PotentialStructureStartGuardCore.ScanBounds bounds, DtcSettlementsCityReservations reservations,
            boolean negativeProofOnly, boolean publicationActive) {
        StructurePlacement placement = builtInPlacement.placement();
        if (builtInPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && placement instanceof RandomSpreadStructurePlacement randomSpread) {
            long salt = state.m_254887_();
            // A long counter cannot wrap at the int maximum, so the loop ends even when an upper
            // bound equals Integer.MAX_VALUE.
            for (long chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
                for (long chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
                    int candidateX = (int) chunkX;
                    int candidateZ = (int) chunkZ;
                    // The lattice call maps the queried chunk to a ChunkPos; only a chunk that
                    // maps back to itself is a candidate, and only then is the frequency filter
                    // applied.
                    ChunkPos candidate = randomSpread.m_227008_(salt, candidateX, candidateZ);
                    if (candidate.f_45578_ != candidateX || candidate.f_45579_ != candidateZ
                            || !passesBoundFrequencyFilter(placement, candidateX, candidateZ, salt)) {
                        continue;
                    }
                    if (retainPotentialStart(
                            builtInPlacement, candidate, reservations, null,
                            negativeProofOnly, publicationActive)) {
                        return Optional.of(candidate);
                    }
                }
            }
            return Optional.empty();
        }
        if (builtInPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && placement instanceof ConcentricRingsStructurePlacement concentricRings) {
            // Concentric placements expose a position list, so only listed positions inside the
            // bounds are examined instead of every chunk.
            List<ChunkPos> candidates = state.m_255182_(concentricRings);
            if (candidates == null) {
                // Treating missing ring positions as "no candidates" would not fail closed.
                throw new IllegalStateException(
                        "Concentric-ring positions are unavailable for " + builtInPlacement.structureSetId());
            }
            long salt = state.m_254887_();
            return candidates.stream()
                    .filter(candidate -> bounds.contains(candidate.f_45578_, candidate.f_45579_))
                    .filter(candidate -> passesBoundFrequencyFilter(
                            placement, candidate.f_45578_, candidate.f_45579_, salt))
                    .filter(candidate -> retainPotentialStart(
                            builtInPlacement, candidate, reservations, null,
                            negativeProofOnly, publicationActive))
                    .min(Comparator.comparingInt((ChunkPos candidate) -> candidate.f_45578_)
                            .thenComparingInt(candidate -> candidate.f_45579_));
        }
        throw new IllegalStateException("Resolved placement changed type (fail closed): "
                + placement.getClass().getName());
    }

    /**
     * Records every retained potential start of one placement inside the scan bounds and returns
     * how many were retained.
     */
    private static int collectPotentialStarts(
            ChunkGeneratorStructureState state, ResolvedPlacement builtInPlacement,
            PotentialStructureStartGuardCore.ScanBounds bounds, Set<PotentialStructureConflictProbe.Chunk> chunks,
            Set<PotentialStructureConflictProbe.Chunk> suppressedChunks,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> suppressedEnvelopes,
            DtcSettlementsCityReservations reservations,
            DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
            boolean negativeProofOnly, boolean publicationActive) {
        // Same traversal as firstPotentialStart, but nothing returns early: every retained
        // candidate is routed by recordRetainedPotentialStart, and the biome eligibility is passed
        // to the retention test. addExact turns a count overflow into an exception.
        int retainedCount = 0;
        StructurePlacement placement = builtInPlacement.placement();
        if (builtInPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && placement instanceof RandomSpreadStructurePlacement randomSpread) {
            long salt = state.m_254887_();
            for (long chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
                for (long chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
                    int candidateX = (int) chunkX;
                    int candidateZ = (int) chunkZ;
                    ChunkPos candidate = randomSpread.m_227008_(salt, candidateX, candidateZ);
                    if (candidate.f_45578_ != candidateX || candidate.f_45579_ != candidateZ
                            || !passesBoundFrequencyFilter(placement, candidateX, candidateZ, salt)) {
                        continue;
                    }
                    if (retainPotentialStart(
                            builtInPlacement, candidate, reservations,
                            surfaceBiomeEligibility, negativeProofOnly, publicationActive)) {
                        recordRetainedPotentialStart(
                                builtInPlacement, candidate, chunks,
                                suppressedChunks, suppressedEnvelopes);
                        retainedCount = Math.addExact(retainedCount, 1);
                    }
                }
            }
            return retainedCount;
        }
        if (builtInPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && placement instanceof ConcentricRingsStructurePlacement concentricRings) {
            List<ChunkPos> candidates = state.m_255182_(concentricRings);
            if (candidates == null) {
                throw new IllegalStateException(
                        "Concentric-ring positions are unavailable for "
                                + builtInPlacement.structureSetId());
            }
            long salt = state.m_254887_();
            // Every listed position is visited; the bounds test comes first, so out-of-range
            // positions never reach the frequency or retention checks.
            for (ChunkPos candidate : candidates) {
                if (bounds.contains(candidate.f_45578_, candidate.f_45579_)
                        && passesBoundFrequencyFilter(placement, candidate.f_45578_, candidate.f_45579_, salt)
                        && retainPotentialStart(
                                builtInPlacement, candidate, reservations,
                                surfaceBiomeEligibility, negativeProofOnly, publicationActive)) {
                    recordRetainedPotentialStart(
                            builtInPlacement, candidate, chunks,
                            suppressedChunks, suppressedEnvelopes);
                    retainedCount = Math.addExact(retainedCount, 1);
                }
            }
            return retainedCount;
        }
        throw new IllegalStateException("Resolved placement changed type (fail closed): "
                + placement.getClass().getName());
    }

    /**
     * Routes a retained start to one of three sinks. A proven reservation suppression goes to
     * suppressedChunks, a placement that only has a certified envelope adds that envelope placed
     * at its locate anchor, and all others go to chunks. Proven suppression requires an envelope,
     * so the envelope branch sees only unproven placements.
     */
    private static void recordRetainedPotentialStart(
            ResolvedPlacement builtInPlacement,
            ChunkPos candidate,
            Set<PotentialStructureConflictProbe.Chunk> chunks,
            Set<PotentialStructureConflictProbe.Chunk> suppressedChunks,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> suppressedEnvelopes) {
        Objects.requireNonNull(builtInPlacement, "resolved placement");
        ChunkPos checkedCandidate = Objects.requireNonNull(candidate, "potential start");
        if (builtInPlacement.reservationSuppressionProven()) {
            suppressedChunks.add(new PotentialStructureConflictProbe.Chunk(
                    checkedCandidate.f_45578_, checkedCandidate.f_45579_));
            return;
        }
        if (builtInPlacement.hasCertifiedPhysicalEnvelope()) {
            // The envelope is placed at the anchor's block X and Z; resolve(ServerLevel) gives
            // envelopes only to placements whose anchor matched chunk origins at y 0 on every
            // sample.
            BlockPos origin = builtInPlacement.placement().m_227039_(checkedCandidate);
            suppressedEnvelopes.add(
                    PotentialStructureStartGuardCore.placeBlockEnvelope(
                            origin.m_123341_(), origin.m_123343_(),
                            builtInPlacement.certifiedPhysicalEnvelope()));
            return;
        }
        chunks.add(new PotentialStructureConflictProbe.Chunk(
                checkedCandidate.f_45578_, checkedCandidate.f_45579_));
    }

    /**
     * Builds the byte-bounded debug summary of one capital planning scan; per-set counts that do
     * not fit are reported as omitted.
     */
    static String planningScanSummary(
            PotentialStructureConflictProbe.Rectangle requestedChunks, String policyRootSha256,
            Map<String, Integer> generalCandidateCounts,
            Map<String, Integer> physicalCandidateCounts,
            Map<String, Integer> certifiedCandidateCounts,
            int generalUniqueCandidates, int physicalEnvelopeCandidates,
            int certifiedUniqueCandidates, int blockedByCurrentPublication,
            DtcNativeSurfaceBiomeEligibility.Counters biomeCounters) {
        // Maps are copied into TreeMaps so entries print sorted by structure-set ID, which keeps
        // the summary stable for equal inputs.
        PotentialStructureConflictProbe.Rectangle request =
                Objects.requireNonNull(requestedChunks, "requested chunks");
        String policyRoot = requireCanonicalSha256(policyRootSha256, "planning-scan policy root");
        TreeMap<String, Integer> generalByStructureSet =
                new TreeMap<>(Objects.requireNonNull(generalCandidateCounts, "general planning-scan counts"));
        TreeMap<String, Integer> physicalByStructureSet =
                new TreeMap<>(Objects.requireNonNull(physicalCandidateCounts, "physical planning-scan counts"));
        TreeMap<String, Integer> certifiedByStructureSet =
                new TreeMap<>(Objects.requireNonNull(certifiedCandidateCounts, "certified planning-scan counts"));
        DtcNativeSurfaceBiomeEligibility.Counters biomeTotals =
                Objects.requireNonNull(biomeCounters, "planning-scan biome counters");
        // Fixed header with the root, the requested rectangle and the aggregate and biome counts;
        // per-set entries follow inside sets=[...] in the order general, physical, certified.
        StringBuilder summary = new StringBuilder(1_024)
                .append("DTC_STRUCTURE_PLANNING_SCAN root=").append(policyRoot)
                .append(" request=").append(request.minX()).append(',').append(request.minZ())
                .append("..").append(request.maxX()).append(',').append(request.maxZ())
                .append(" general_unique=").append(generalUniqueCandidates)
                .append(" physical_envelopes=").append(physicalEnvelopeCandidates)
                .append(" certified_unique=").append(certifiedUniqueCandidates)
                .append(" blocked=").append(blockedByCurrentPublication)
                .append(" biome_requests=").append(biomeTotals.requests())
                .append(" biome_hits=").append(biomeTotals.cacheHits())
                .append(" biome_misses=").append(biomeTotals.cacheMisses())
                .append(" biome_prepared=").append(biomeTotals.preparedColumns())
                .append(" biome_samples=").append(biomeTotals.biomeSamples())
                .append(" biome_ordinary_miss_retains=")
                .append(biomeTotals.ordinaryMissRetains())
                .append(" biome_budget_retains=").append(biomeTotals.budgetRetains())
                .append(" biome_unsupported_retains=")
                .append(biomeTotals.unsupportedRetains())
                .append(" sets=[");
        // Counts entries not yet written across all three maps, for the omitted marker. Example:
        // maps of sizes 2, 1 and 0 start it at 3; if the second general entry does not fit, the
        // summary ends with omitted=2.
        int remainingSets = Math.addExact(Math.addExact(
                generalByStructureSet.size(), physicalByStructureSet.size()),
                certifiedByStructureSet.size());
        boolean truncated = false;
        for (var count : generalByStructureSet.entrySet()) {
            if (!appendPlanningCount(summary, "general", count, remainingSets)) {
                truncated = true;
                remainingSets = 0;
                break;
            }
            remainingSets--;
        }
        // Once an entry has been refused, the later maps are skipped, so at most one omitted
        // marker is written.
        if (!truncated) {
            for (var count : physicalByStructureSet.entrySet()) {
                if (!appendPlanningCount(summary, "physical", count, remainingSets)) {
                    truncated = true;
                    remainingSets = 0;
                    break;
                }
                remainingSets--;
            }
        }
        if (!truncated) {
            for (var count : certifiedByStructureSet.entrySet()) {
                if (!appendPlanningCount(
                        summary, "certified", count, remainingSets)) {
                    // The certified map is last, so a refusal here needs no flag.
                    break;
                }
                remainingSets--;
            }
        }
        summary.append(']');
        String text = summary.toString();
        // appendPlanningCount reserves room for the marker and the closing bracket after accepted
        // entries; this final check also bounds the header and makes an oversized summary throw
        // instead of reaching the log.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_PLANNING_SCAN_SUMMARY_BYTES) {
            throw new IllegalStateException("Planning-scan diagnostic exceeded its byte bound");
        }
        return text;
    }

    /** Produces the non-negative delta between two counter snapshots. */
    private static DtcNativeSurfaceBiomeEligibility.Counters surfaceBiomeCounterDelta(
            DtcNativeSurfaceBiomeEligibility.Counters before,
            DtcNativeSurfaceBiomeEligibility.Counters after) {
        // Each of the eight fields is subtracted on its own; a counter that went down throws
        // instead of printing a negative delta. Example: 40 requests before and 55 after report
        // 15.
        DtcNativeSurfaceBiomeEligibility.Counters previous =
                Objects.requireNonNull(before, "surface-biome counters before scan");
        DtcNativeSurfaceBiomeEligibility.Counters current =
                Objects.requireNonNull(after, "surface-biome counters after scan");
        return new DtcNativeSurfaceBiomeEligibility.Counters(
                nonnegativeCounterDelta(
                        previous.requests(), current.requests(), "requests"),
                nonnegativeCounterDelta(
                        previous.cacheHits(), current.cacheHits(), "cache hits"),
                nonnegativeCounterDelta(
                        previous.cacheMisses(), current.cacheMisses(), "cache misses"),
                nonnegativeCounterDelta(
                        previous.preparedColumns(), current.preparedColumns(), "prepared columns"),
                nonnegativeCounterDelta(
                        previous.biomeSamples(), current.biomeSamples(), "biome samples"),
                nonnegativeCounterDelta(
                        previous.ordinaryMissRetains(), current.ordinaryMissRetains(), "ordinary miss retains"),
                nonnegativeCounterDelta(
                        previous.budgetRetains(), current.budgetRetains(), "budget retains"),
                nonnegativeCounterDelta(
                        previous.unsupportedRetains(), current.unsupportedRetains(), "unsupported retains"));
    }

    /**
     * subtractExact throws on long overflow, and a negative difference is treated as a regressed
     * counter and also throws.
     */
    private static long nonnegativeCounterDelta(long before, long after, String name) {
        long delta = Math.subtractExact(after, before);
        if (delta < 0L) {
            throw new IllegalStateException("Surface-biome " + name + " counter regressed");
        }
        return delta;
    }

    /**
     * Appends one layer:set=count entry only if the current text, the entry, the omitted marker
     * counting this and every later entry, and the closing bracket all fit the byte bound;
     * otherwise appends that marker and returns false. Because the marker for fewer entries is
     * never longer, a refusal after an accepted entry always has room.
     */
    private static boolean appendPlanningCount(
            StringBuilder summary, String layer,
            Map.Entry<String, Integer> count, int remainingSets) {
        String structureSetId = Objects.requireNonNull(count.getKey(), "planning-scan structure-set ID");
        int candidateCount = Objects.requireNonNull(count.getValue(), "planning-scan candidate count");
        // No leading comma right after the opening bracket, so the first entry reads
        // sets=[general:...
        String element = (summary.charAt(summary.length() - 1) == '[' ? "" : ",")
                + layer + ':' + structureSetId + '=' + candidateCount;
        String remainder = remainingSets > 0 ? ",omitted=" + remainingSets : "";
        // The whole text is re-encoded on each call and measured in UTF-8 bytes, so non-ASCII IDs
        // count at their encoded size.
        if (summary.toString().getBytes(StandardCharsets.UTF_8).length
                + element.getBytes(StandardCharsets.UTF_8).length
                + remainder.getBytes(StandardCharsets.UTF_8).length + 1
                <= MAX_PLANNING_SCAN_SUMMARY_BYTES) {
            summary.append(element);
            return true;
        }
        summary.append(remainder);
        return false;
    }

    /** Applies the placement's own frequency reduction to a lattice candidate. */
    static boolean passesBoundFrequencyFilter(
            StructurePlacement placement, int candidateX, int candidateZ, long salt) {
        // When the frequency is below 1.0, the decision goes to the object the placement returns,
        // given the state salt, another placement value, the chunk and the frequency. A frequency
        // of 1.0 or more, or NaN, keeps the candidate without that call.
        StructurePlacement checkedPlacement = Objects.requireNonNull(placement, "structure placement");
        return !(checkedPlacement.m_227074_() < 1.0F)
                || checkedPlacement.m_227073_().m_227119_(
                        salt, checkedPlacement.m_227075_(), candidateX, candidateZ,
                        checkedPlacement.m_227074_());
    }

    /**
     * Three gates in order: the planning-only shortcut for proven City-Aware exclusion, then
     * surface-biome eligibility, then the reservation decision. The shortcut gives the same false
     * that retainPotentialStartDecision would, just before any biome lookup. The reservation query
     * is built lazily and runs only for City-Aware placements in non-planning scans with
     * publication active.
     */
    private static boolean retainPotentialStart(
            ResolvedPlacement builtInPlacement, ChunkPos candidate,
            DtcSettlementsCityReservations reservations,
            DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
            boolean negativeProofOnly, boolean publicationActive) {
        if (!requiresSurfaceBiomeEligibility(
                builtInPlacement.isCityAware(),
                builtInPlacement.reservationSuppressionProven(), negativeProofOnly)) {
            return false;
        }
        if (!retainForSurfaceBiomeEligibility(
                surfaceBiomeEligibility,
                builtInPlacement.structureMemberIds(),
                candidate, negativeProofOnly)) {
            return false;
        }
        return retainPotentialStartDecision(
                builtInPlacement.isCityAware(), builtInPlacement.reservationSuppressionProven(),
                negativeProofOnly, publicationActive, () -> {
                    // Publication implies an owned adapter; reaching the query without one throws
                    // instead of keeping or dropping the start.
                    if (reservations == null) {
                        throw new IllegalStateException("Published reservation decision has no owned adapter");
                    }
                    // The query uses the locate anchor's block X and Z together with this
                    // placement's radius and clearance.
                    BlockPos origin = builtInPlacement.placement().m_227039_(candidate);
                    return reservations.candidateBlocked(
                            builtInPlacement.reservationStructureId(),
                            origin.m_123341_(), origin.m_123343_(),
                            builtInPlacement.reservationHorizontalRadiusBlocks(),
                            builtInPlacement.reservationClearanceBlocks());
                });
    }

    /**
     * False only for a City-Aware placement with proven reservation exclusion in a planning-only
     * scan, where the start is dropped without any biome check.
     */
    static boolean requiresSurfaceBiomeEligibility(
            boolean isCityAware, boolean publicationExclusionProven, boolean negativeProofOnly) {
        // False only when all three flags are true. Example: a proven City-Aware placement in a
        // materialization scan, where negativeProofOnly is false, still goes through the biome
        // check.
        return !isCityAware || !publicationExclusionProven || !negativeProofOnly;
    }

    static boolean retainForSurfaceBiomeEligibility(
            DtcNativeSurfaceBiomeEligibility eligibility, List<String> structureMemberIds,
            ChunkPos candidate, boolean negativeProofOnly) {
        // A null eligibility, as in check and in probes prepared without a level, keeps every
        // candidate; otherwise the copied member list and the chunk go to the eligibility's own
        // decision.
        if (eligibility == null) {
            return true;
        }
        return eligibility.retainPotentialStart(
                List.copyOf(Objects.requireNonNull(structureMemberIds, "structure member IDs")),
                Objects.requireNonNull(candidate, "candidate chunk"), negativeProofOnly);
    }

    /**
     * Decides whether a lattice candidate stays a potential start. Only City-Aware placements can be
     * dropped: in planning-only scans when their exclusion is proven, otherwise only once
     * reservations are published and the published reservation blocks the candidate.
     */
    static boolean retainPotentialStartDecision(
            boolean isCityAware, boolean exclusionProvenIfReserved,
            boolean allowReservedConservative, boolean publicationActive,
            BooleanSupplier publishedReservationCoversCandidate) {
        // Order: non-City-Aware always retains, and a proven flag there is an argument error;
        // planning-only scans drop exactly the proven ones; with publication active the supplier
        // decides. Example: City-Aware, unproven, planning-only returns true without calling the
        // supplier.
        Objects.requireNonNull(
                publishedReservationCoversCandidate, "candidate-blocked query");
        if (!isCityAware) {
            if (exclusionProvenIfReserved) {
                throw new IllegalArgumentException(
                        "Non-reservation placement cannot have proven reservation geometry");
            }
            return true;
        }
        if (allowReservedConservative) {
            return !exclusionProvenIfReserved;
        }
        if (!publicationActive) {
            // Without published reservations the candidate is always retained.
            return true;
        }
        return !publishedReservationCoversCandidate.getAsBoolean();
    }

    /**
     * Projects generic starts and certified envelopes unconditionally; reservation-suppressed starts
     * are dropped only while publication is active and the mask covers them.
     */
    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStartsWithReservationMask(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> generalCandidates,
            List<PotentialStructureConflictProbe.Chunk> reservationSuppressedCandidates,
            int publicationMargin, boolean publicationActive,
            Predicate<PotentialStructureConflictProbe.Chunk> publishedReservationCoversChunk) {
        // Same projection with no certified envelopes.
        return projectPotentialStartsWithReservationMask(
                requestedChunks, generalCandidates, reservationSuppressedCandidates, List.of(),
                publicationMargin, publicationActive, publishedReservationCoversChunk);
    }

    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStartsWithReservationMask(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> generalCandidates,
            List<PotentialStructureConflictProbe.Chunk> reservationSuppressedCandidates,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> certifiedSuppressions,
            int publicationMargin, boolean publicationActive,
            Predicate<PotentialStructureConflictProbe.Chunk> publishedReservationCoversChunk) {
        // General starts and certified envelopes are projected and kept as they are; only
        // reservation-suppressed starts are tested against the mask. The TreeSet merges duplicates
        // from the three sources before the immutable copy is returned.
        Objects.requireNonNull(
                publishedReservationCoversChunk, "published reservation-mask query");
        TreeSet<PotentialStructureConflictProbe.Chunk> projected =
                new TreeSet<>(PotentialStructureStartGuardCore.projectPotentialStarts(
                        requestedChunks, generalCandidates, publicationMargin));
        projected.addAll(PotentialStructureStartGuardCore.projectExactEnvelopes(
                requestedChunks, certifiedSuppressions, publicationMargin));
        for (PotentialStructureConflictProbe.Chunk candidate
                : PotentialStructureStartGuardCore.projectPotentialStarts(
                requestedChunks, reservationSuppressedCandidates, publicationMargin)) {
            // The predicate is consulted only while publication is active; before that every
            // suppressed start survives projection.
            if (publicationActive && publishedReservationCoversChunk.test(candidate)) {
                continue;
            }
            projected.add(candidate);
        }
        return Set.copyOf(projected);
    }

    /**
     * A separate planning view exists only when it has something to differ on: an adapter it must
     * not publish through, or a mineshaft forecast only the planning view consults.
     */
    static boolean requiresCapitalPlanningView(boolean hasReservationAdapter, boolean hasMineshaftForecast) {
        return hasReservationAdapter || hasMineshaftForecast;
    }

    /** Only a non-planning handle owning a live reservation adapter may publish. */
    static boolean grantsCapitalReservationPublication(boolean lifecycleOwnerPlanningOnly, boolean hasReservationAdapter) {
        return !lifecycleOwnerPlanningOnly && hasReservationAdapter;
    }

    /**
     * Probe with one owner and at most one planning view. The owner holds the resources, the
     * published and poisoned flags and the close state; the view shares the owner's fields and
     * reads liveness and publication state through it, differing only in capitalPlanningOnly. Once
     * the owner is closed or poisoned, both handles throw on use.
     */
    private static final class PreparedProbe implements PotentialStructureConflictProbe {
        private final ChunkGeneratorStructureState structureState;
        private final ResolvedPolicy policy;
        private final DtcSettlementsCityReservations reservations;
        private final DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility;
        private final MineshaftInterventionForecast mineForecast;
        /**
         * Points to itself on the owner and to the owner on the view; all shared mutable state is
         * read through it.
         */
        private final PreparedProbe lifecycleOwner;
        private final boolean capitalPlanningOnly;
        private final PotentialStructureConflictProbe planningView;
        /**
         * Set once publication succeeds; scans pass it as publicationActive, which lets published
         * reservations drop City-Aware starts.
         */
        private volatile boolean reservationsPublished;
        /**
         * Set by a rejected layout or a failed publication and never reset, so the probe stays
         * unusable afterwards.
         */
        private volatile boolean poisoned;
        private volatile boolean closed;
        /**
         * Touched only inside close on the owner, under its monitor; it stays false after a failed
         * cleanup, so a later close retries.
         */
        private boolean cleanupComplete;

        /**
         * Owner constructor. Fields are assigned before the planning view is built because the
         * view copies them. The consistency checks against the policy follow, so a mismatched
         * adapter or biome owner throws before the probe is returned.
         */
        private PreparedProbe(
                ChunkGeneratorStructureState structureState, ResolvedPolicy policy,
                DtcSettlementsCityReservations reservations,
                DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
                MineshaftInterventionForecast mineForecast) {
            this.structureState = Objects.requireNonNull(structureState, "structure state");
            this.policy = Objects.requireNonNull(policy, "resolved policy");
            this.reservations = reservations;
            this.surfaceBiomeEligibility = surfaceBiomeEligibility;
            this.mineForecast = mineForecast;
            this.lifecycleOwner = this;
            this.capitalPlanningOnly = false;
            this.planningView = requiresCapitalPlanningView(reservations != null, mineForecast != null)
                    ? new PreparedProbe(this) : this;
            if (reservations != null
                    && policy.reservationCapabilityRootSha256() == null) {
                throw new IllegalArgumentException(
                        "Reservation adapter differs from the root-bound policy capability");
            }
            if ((surfaceBiomeEligibility == null)
                    != (policy.surfaceBiomeEligibilitySnapshot() == null)) {
                throw new IllegalArgumentException(
                        "Surface-biome owner differs from the root-bound policy snapshot");
            }
        }

        /**
         * View constructor: shares everything with the owner, marks itself planning-only and is
         * its own planning view, so views never nest.
         */
        private PreparedProbe(PreparedProbe lifecycleOwner) {
            PreparedProbe owner = Objects.requireNonNull(lifecycleOwner, "probe owner");
            this.structureState = owner.structureState;
            this.policy = owner.policy;
            this.reservations = owner.reservations;
            this.surfaceBiomeEligibility = owner.surfaceBiomeEligibility;
            this.mineForecast = owner.mineForecast;
            this.lifecycleOwner = owner;
            this.capitalPlanningOnly = true;
            this.planningView = this;
        }

        @Override
        public String structurePolicyRootSha256() {
            return policy.rootHashSha256();
        }

        /**
         * Checks the owner's flags whether called on the owner or on the view.
         */
        @Override
        public void requireLive() {
            lifecycleOwner.requireOpen();
        }

        @Override
        public PotentialStructureConflictProbe capitalPlanningView() {
            // requireOpen reads the owner's flags, so a closed owner makes this throw on either
            // handle.
            requireOpen();
            return planningView;
        }

        @Override
        public boolean isCapitalPlanningOnly() {
            return capitalPlanningOnly;
        }

        @Override
        public boolean canPublishCapitalReservations() {
            // False for any planning view, and for an owner without a reservation adapter.
            return grantsCapitalReservationPublication(
                    capitalPlanningOnly, lifecycleOwner.reservations != null);
        }

        @Override
        public PotentialStructureConflictProbe.MineInterventionResult definiteMineshaftConflict(
                Set<PotentialStructureConflictProbe.InterventionChunk> affectedChunks, int requiredMargin) {
            PreparedProbe owner = lifecycleOwner;
            owner.requireOpen();
            // Only a planning view whose owner has a forecast consults it; owners and probes
            // without a forecast use the interface default.
            if (!capitalPlanningOnly || owner.mineForecast == null) {
                return PotentialStructureConflictProbe.super.definiteMineshaftConflict(
                        affectedChunks, requiredMargin);
            }
            return owner.mineForecast.check(affectedChunks, requiredMargin);
        }

        /**
         * Publishes through the owner's adapter after checking liveness, permission and that the
         * layout carries this policy's root. A root mismatch or any publish failure poisons the
         * owner; only a successful publication with the expected capability root turns
         * reservationsPublished on.
         */
        @Override
        public void publishCapitalReservations(CapitalSettlementLayout layout) {
            PreparedProbe owner = lifecycleOwner;
            owner.requireOpen();
            if (!canPublishCapitalReservations()) {
                throw new IllegalStateException(
                        "This probe view cannot publish capital reservations");
            }
            if (!owner.policy.rootHashSha256().equals(
                    Objects.requireNonNull(layout, "persisted capital settlement layout")
                    .structurePolicyRootSha256())) {
                owner.poisoned = true;
                throw new IllegalArgumentException(
                        "Capital layout differs from the reservation-bound structure policy");
            }
            try {
                DtcSettlementsCityReservations.Publication publication =
                        owner.reservations.publish(layout);
                // The capability root is non-null here because the owner constructor rejects an
                // adapter without one.
                if (!owner.policy.reservationCapabilityRootSha256()
                        .equals(publication.capabilityRootSha256())) {
                    throw new IllegalStateException(
                            "Published reservation capability differs from the policy root");
                }
                owner.reservationsPublished = true;
            } catch (RuntimeException | Error e) {
                owner.poisoned = true;
                throw e;
            }
        }

        /**
         * Collects retained starts of every placement within the request grown by
         * MATERIALIZATION_NEIGHBOR_MARGIN, sorts them into general, suppressed and envelope sinks,
         * then projects them onto the request through the reservation mask. The planning flag
         * comes from this handle; publication state and resources come from the owner.
         */
        @Override
        public Scan scan(PotentialStructureConflictProbe.Rectangle requestedChunks) {
            PreparedProbe owner = lifecycleOwner;
            owner.requireOpen();
            Objects.requireNonNull(requestedChunks, "requested chunks");
            // Candidates are collected one neighbor chunk beyond the request before projection.
            PotentialStructureStartGuardCore.ScanBounds bounds =
                    PotentialStructureStartGuardCore.scanBounds(
                            new PotentialStructureStartGuardCore.Footprint(
                                    requestedChunks.minX(), requestedChunks.minZ(),
                                    requestedChunks.maxX(), requestedChunks.maxZ()),
                            MATERIALIZATION_NEIGHBOR_MARGIN);
            Set<PotentialStructureConflictProbe.Chunk> startChunks = new TreeSet<>();
            Set<PotentialStructureConflictProbe.Chunk> suppressedStartChunks = new TreeSet<>();
            List<PotentialStructureStartGuardCore.ChunkEnvelope> suppressedEnvelopes = new ArrayList<>();
            // Per-set counts and biome counters are gathered only for debug logging from a
            // planning view, so other scans allocate none of them.
            boolean recordPlanningScan = capitalPlanningOnly && LOGGER.isDebugEnabled();
            Map<String, Integer> generalCandidates = recordPlanningScan ? new TreeMap<>() : null;
            Map<String, Integer> physicalCandidates = recordPlanningScan ? new TreeMap<>() : null;
            Map<String, Integer> certifiedCandidates = recordPlanningScan ? new TreeMap<>() : null;
            // Read before the loop so the logged delta covers this scan alone.
            DtcNativeSurfaceBiomeEligibility.Counters biomeCountersBefore =
                    recordPlanningScan && owner.surfaceBiomeEligibility != null
                            ? owner.surfaceBiomeEligibility.counters() : null;
            for (ResolvedPlacement builtInPlacement : policy.placements()) {
                int placementStartCount = collectPotentialStarts(
                        owner.structureState, builtInPlacement, bounds,
                        startChunks, suppressedStartChunks, suppressedEnvelopes,
                        owner.reservations, owner.surfaceBiomeEligibility,
                        capitalPlanningOnly, owner.reservationsPublished);
                // Each placement lands in exactly one map, chosen with the same precedence as
                // recordRetainedPotentialStart: proven suppression, then certified envelope, then
                // general.
                if (recordPlanningScan) {
                    (builtInPlacement.reservationSuppressionProven() ? certifiedCandidates
                            : builtInPlacement.hasCertifiedPhysicalEnvelope() ? physicalCandidates
                            : generalCandidates).put(
                            builtInPlacement.structureSetId(), placementStartCount);
                }
                // The running total across all sinks is checked after every placement; more than
                // one million stops the scan with an exception.
                long retainedStarts = Math.addExact(
                        Math.addExact(startChunks.size(), suppressedStartChunks.size()),
                        suppressedEnvelopes.size());
                if (retainedStarts > 1_000_000L) {
                    throw new IllegalStateException(
                            "Prepared conflict probe exceeds bounded potential-start count");
                }
            }
            // The published reservation mask may only withdraw reservation-suppressed starts.
            Set<PotentialStructureConflictProbe.Chunk> potentialStartChunks =
                    projectPotentialStartsWithReservationMask(
                            requestedChunks, List.copyOf(startChunks),
                            List.copyOf(suppressedStartChunks), List.copyOf(suppressedEnvelopes),
                            MATERIALIZATION_NEIGHBOR_MARGIN, owner.reservationsPublished,
                            chunk -> {
                                // The mask is consulted only while publication is active, which
                                // requires an owned adapter; without one it throws instead of
                                // answering.
                                if (owner.reservations == null) {
                                    throw new IllegalStateException(
                                            "Published reservation mask has no owned adapter");
                                }
                                return owner.reservations.coversReservedChunk(chunk.x(), chunk.z());
                            });
            if (recordPlanningScan) {
                DtcNativeSurfaceBiomeEligibility.Counters biomeCountersAfter =
                        owner.surfaceBiomeEligibility.counters();
                DtcNativeSurfaceBiomeEligibility.Counters biomeCounters =
                        surfaceBiomeCounterDelta(biomeCountersBefore, biomeCountersAfter);
                // Logs the per-set counts, the sink sizes, the projected size and the biome
                // counter delta of this scan.
                LOGGER.debug("{}", planningScanSummary(
                        requestedChunks, policy.rootHashSha256(), generalCandidates,
                        physicalCandidates, certifiedCandidates, startChunks.size(),
                        suppressedEnvelopes.size(), suppressedStartChunks.size(),
                        potentialStartChunks.size(), biomeCounters));
            }
            // The result carries the policy root it was computed under, so callers can tie it to
            // their pin.
            return new Scan(requestedChunks, policy.rootHashSha256(), potentialStartChunks);
        }

        /**
         * Views forward to the owner. The owner marks itself closed first, so concurrent users
         * fail at requireOpen, then closes the adapter and the biome eligibility, and always
         * clears the forecast and its own cache entries. The first close failure is thrown with
         * any later one attached as suppressed; only a failure-free pass sets cleanupComplete.
         */
        @Override
        public synchronized void close() {
            PreparedProbe owner = lifecycleOwner;
            if (owner != this) {
                owner.close();
                return;
            }
            if (cleanupComplete) {
                return;
            }
            closed = true;
            RuntimeException cleanupFailure = null;
            Error cleanupError = null;
            try {
                if (reservations != null) {
                    reservations.close();
                }
            } catch (RuntimeException e) {
                cleanupFailure = e;
            } catch (Error e) {
                cleanupError = e;
            }
            try {
                if (surfaceBiomeEligibility != null) {
                    surfaceBiomeEligibility.close();
                }
            } catch (RuntimeException e) {
                if (cleanupFailure != null) {
                    cleanupFailure.addSuppressed(e);
                } else if (cleanupError != null) {
                    cleanupError.addSuppressed(e);
                } else {
                    cleanupFailure = e;
                }
            } catch (Error e) {
                if (cleanupFailure != null) {
                    cleanupFailure.addSuppressed(e);
                } else if (cleanupError != null) {
                    cleanupError.addSuppressed(e);
                } else {
                    cleanupError = e;
                }
            } finally {
                if (mineForecast != null) {
                    mineForecast.clear();
                }
                // Drop the shared captures only when they still belong to this probe's policy.
                clearReservationGeometryCache(structureState, policy);
                clearSurfaceBiomeEligibilityCache(structureState, policy);
            }
            if (cleanupError != null) {
                throw cleanupError;
            }
            if (cleanupFailure != null) {
                throw cleanupFailure;
            }
            cleanupComplete = true;
        }

        /**
         * Both flags are read from the owner, so a view sees its owner's state.
         */
        private void requireOpen() {
            PreparedProbe owner = lifecycleOwner;
            if (owner.closed) {
                throw new IllegalStateException("Potential-structure probe is closed");
            }
            if (owner.poisoned) {
                throw new IllegalStateException("Potential-structure probe previously failed");
            }
        }
    }

    /**
     * Configured IDs are expanded against the registry. Then each structure set the state reports
     * is verified against the registry and kept when a member is avoided or generates in the
     * surface step; its placement is classified, encoded to canonical JSON and, for the City-Aware
     * class, read for reservation geometry. The config is read again at the end.
     */
    private static ResolvedPolicy resolve(
            HolderLookup.Provider registryLookup, ChunkGeneratorStructureState state) {
        Objects.requireNonNull(registryLookup, "registry lookup");
        Objects.requireNonNull(state, "structure state");
        LostCitiesConfigSnapshot lostCities = readLostCitiesConfig();
        HolderLookup.RegistryLookup<Structure> structures =
                registryLookup.m_255025_(Registries.f_256944_);
        HolderLookup.RegistryLookup<StructureSet> structureSets =
                registryLookup.m_255025_(Registries.f_256998_);

        TreeSet<String> effectiveAvoidedIds = new TreeSet<>();
        TreeSet<String> unmatchedIds = new TreeSet<>();
        // Each configured ID is tried as a structure first, then as a structure set; IDs matching
        // neither are recorded in the identity as unmatched.
        for (String configuredId : lostCities.configuredAvoidedIds()) {
            ResourceLocation location = ResourceLocation.parse(configuredId);
            if (structures.m_254902_(ResourceKey.m_135785_(Registries.f_256944_, location)).isPresent()) {
                effectiveAvoidedIds.add(configuredId);
                continue;
            }
            Optional<Holder.Reference<StructureSet>> structureSet =
                    structureSets.m_254902_(ResourceKey.m_135785_(Registries.f_256998_, location));
            if (structureSet.isPresent()) {
                // A configured structure-set ID avoids every member of that set.
                for (StructureSet.StructureSelectionEntry member
                        : structureSet.orElseThrow().m_203334_().f_210003_()) {
                    effectiveAvoidedIds.add(requireStructureId(member.f_210026_(), structures));
                }
            } else {
                unmatchedIds.add(configuredId);
            }
        }
        // With avoidVillages set, every registered structure carrying the StructureTags.f_215889_
        // tag is added as well.
        if (lostCities.avoidVillages()) {
            structures.m_214062_()
                    .filter(entry -> entry.m_203656_(StructureTags.f_215889_))
                    .map(entry -> entry.m_205785_().m_135782_().toString())
                    .forEach(effectiveAvoidedIds::add);
        }

        List<PotentialStructureStartGuardCore.PlacementIdentity> placements = new ArrayList<>();
        List<ResolvedPlacement> resolvedPlacements = new ArrayList<>();
        Set<String> structureSetIds = new HashSet<>();
        // Each set needs a registry key whose registered value is the identical object the state
        // holds; an absent or differing entry fails the resolution instead of being skipped.
        for (Holder<StructureSet> possibleSet : state.m_255252_()) {
            ResourceKey<StructureSet> key = possibleSet.m_203543_()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Possible structure set has no registry identity"));
            Holder.Reference<StructureSet> registered =
                    structureSets.m_254902_(key).orElseThrow(() -> new IllegalArgumentException(
                            "Generator-state structure set is absent from registry: "
                                    + key.m_135782_()));
            if (registered.m_203334_() != possibleSet.m_203334_()) {
                throw new IllegalArgumentException(
                        "Generator-state/registry structure-set identity differs: " + key.m_135782_());
            }
            String structureSetId = key.m_135782_().toString();
            StructureSet structureSet = possibleSet.m_203334_();
            List<PotentialStructureStartGuardCore.StructureMember> members = new ArrayList<>();
            List<String> participatingIds = new ArrayList<>();
            for (StructureSet.StructureSelectionEntry entry : structureSet.f_210003_()) {
                String structureId = requireStructureId(entry.f_210026_(), structures);
                members.add(new PotentialStructureStartGuardCore.StructureMember(
                        structureId, entry.f_210027_()));
                // Surface-step members are added to the avoided IDs unconditionally, and since the
                // set is shared, later sets and the stored identity see them too. Example: a set
                // with one surface member and one non-avoided other member participates through
                // the surface member alone.
                boolean surfaceMember = entry.f_210026_().m_203334_().m_226619_()
                        == GenerationStep.Decoration.SURFACE_STRUCTURES;
                if (surfaceMember) {
                    effectiveAvoidedIds.add(structureId);
                }
                if (surfaceMember || effectiveAvoidedIds.contains(structureId)) {
                    participatingIds.add(structureId);
                }
            }
            // Sets without a participating member are dropped before the duplicate check, so only
            // participating sets must be unique.
            if (participatingIds.isEmpty()) {
                continue;
            }
            if (!structureSetIds.add(structureSetId)) {
                throw new IllegalArgumentException(
                        "Duplicate possible structure-set identity: " + structureSetId);
            }
            StructurePlacement placement =
                    Objects.requireNonNull(structureSet.f_210004_(), "structure-set placement");
            PotentialStructureStartGuardCore.PlacementKind placementKind =
                    placementKind(placement);
            // Every kept set is encoded, so an unsupported or unencodable placement stops the
            // whole resolution.
            String encodedPlacement = encodeCanonicalPlacement(registryLookup, placement, placementKind);
            String reservationStructureId = null;
            int reservationHorizontalRadius = 0;
            int reservationClearance = 0;
            if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placement.getClass().getName())) {
                // Reservation geometry is read from the codec-encoded placement fields.
                JsonObject encoded = JsonParser.parseString(encodedPlacement).getAsJsonObject();
                reservationStructureId =
                        requireCanonicalIdentifier(requireJsonString(encoded, "structure_id"),
                                "reservation structure ID");
                reservationHorizontalRadius = requireReservationDistance(
                        requireJsonInt(encoded, "horizontal_radius_blocks"),
                        "horizontal radius");
                reservationClearance = requireReservationDistance(
                        requireJsonInt(encoded, "clearance_blocks"), "clearance");
                // Effectively final copy for use in the lambda below.
                String requiredReservationStructureId = reservationStructureId;
                // The reservation structure must be one of the set's own members.
                if (members.stream().noneMatch(
                        member -> member.structureId().equals(requiredReservationStructureId))) {
                    throw new IllegalArgumentException(
                            "Settlements placement reservation ID is absent from its structure set: "
                                    + reservationStructureId);
                }
            }
            // The identity keeps all members and the participating subset per placement; the
            // resolved placement keeps member IDs and starts with no suppression and no envelope.
            placements.add(new PotentialStructureStartGuardCore.PlacementIdentity(
                    structureSetId, placementKind, encodedPlacement, members, participatingIds));
            resolvedPlacements.add(new ResolvedPlacement(
                    structureSetId, placementKind, placement,
                    members.stream().map(PotentialStructureStartGuardCore.StructureMember::structureId)
                            .toList(), reservationStructureId,
                    reservationHorizontalRadius, reservationClearance, false, null));
        }

        PotentialStructureStartGuardCore.PolicyIdentity rawPolicy =
                new PotentialStructureStartGuardCore.PolicyIdentity(
                        lostCities.configuredAvoidedIds(), List.copyOf(unmatchedIds),
                        lostCities.avoidVillages(), lostCities.avoidStructuresAdjacent(),
                        lostCities.avoidVillagesAdjacent(), List.copyOf(effectiveAvoidedIds), placements);
        // Comparing with a fresh read detects a config edit made while the registry lookups ran.
        if (!lostCities.equals(readLostCitiesConfig())) {
            throw new IllegalStateException(
                    "Lost Cities avoided-structure config changed during policy capture");
        }
        // Sorting by set ID makes scan and enrichment order independent of the state's iteration
        // order.
        resolvedPlacements.sort(Comparator.comparing(ResolvedPlacement::structureSetId));
        // Fetched only when a City-Aware placement exists; with null,
        // bindReservationCapabilityRoot returns the base root unchanged.
        String reservationCapabilityRoot = resolvedPlacements.stream().anyMatch(ResolvedPlacement::isCityAware)
                ? DtcSettlementsCityReservations.capabilityRootSha256() : null;
        String rawRootHash = PotentialStructureStartGuardCore.policyRootHashSha256(rawPolicy);
        String rootHash =
                bindReservationCapabilityRoot(rawRootHash, reservationCapabilityRoot);
        // The raw slot receives the capability-bound root, so the geometry cache and its clearing
        // later key on that value.
        return new ResolvedPolicy(
                rawPolicy, List.copyOf(resolvedPlacements), reservationCapabilityRoot,
                null, null, null, null, rootHash, rootHash);
    }

    /**
     * Extends the source policy with the captured reservation geometry (when City-Aware placements
     * exist) and the native surface-biome eligibility snapshot, binding each into the root.
     */
    private static ResolvedPolicy resolve(ServerLevel level) {
        // Must run on the server thread against the server's primary level; registry access and
        // structure state both come from the level itself.
        ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        if (checkedLevel.m_7654_().m_129783_() != checkedLevel) {
            throw new IllegalArgumentException(
                    "Runtime structure-policy capture requires the exact server Overworld");
        }
        if (!checkedLevel.m_7654_().m_18695_()) {
            throw new IllegalStateException(
                    "Runtime structure-policy capture requires the server thread");
        }
        RegistryAccess registryAccess = checkedLevel.m_9598_();
        ChunkGeneratorStructureState structureState = checkedLevel.m_7726_().m_255415_();
        ResolvedPolicy sourcePolicy = resolve(registryAccess, structureState);
        ResolvedPolicy policy = sourcePolicy;
        // Enrichment runs only if some placement is City-Aware; otherwise the policy goes straight
        // to the biome binding with no geometry pair.
        if (sourcePolicy.placements().stream().anyMatch(ResolvedPlacement::isCityAware)) {
            TreeMap<String, Integer> reservationRadiusByStructureId = new TreeMap<>();
            Set<String> locatableCityAwareStructureSetIds = new HashSet<>();
            // Only City-Aware placements whose anchor matched chunk origins are locatable. Their
            // members are requested from the geometry capture with the smallest radius any such
            // placement declares; a member shared by sets with radii 64 and 32 is requested with
            // 32.
            for (ResolvedPlacement placement : sourcePolicy.placements()) {
                if (placement.isCityAware()
                        && hasExactChunkAlignedLocateAnchor(placement.placement())) {
                    locatableCityAwareStructureSetIds.add(placement.structureSetId());
                    for (String structureId : placement.structureMemberIds()) {
                        reservationRadiusByStructureId.merge(
                                structureId, placement.reservationHorizontalRadiusBlocks(),
                                Math::min);
                    }
                }
            }
            DtcSinglePieceReservationGeometry.Snapshot geometrySnapshot =
                    captureReservationGeometry(
                            checkedLevel, registryAccess, structureState,
                            sourcePolicy.rootHashSha256(),
                            Map.copyOf(reservationRadiusByStructureId));
            String geometryRoot =
                    requireCanonicalSha256(
                            geometrySnapshot.rootSha256(),
                            "single-piece reservation geometry root");
            // The capture is checked against the request: every proven ID and envelope key must be
            // canonical and requested, and every proven ID needs an envelope.
            Set<String> provenStructureIds =
                    Set.copyOf(Objects.requireNonNull(
                            geometrySnapshot.provenStructureIds(), "proven reservation structure IDs"));
            Map<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedPhysicalEnvelopes =
                    Map.copyOf(Objects.requireNonNull(
                            geometrySnapshot.certifiedPhysicalEnvelopes(),
                            "certified physical structure envelopes"));
            for (String structureId : provenStructureIds) {
                requireCanonicalIdentifier(structureId, "proven reservation structure ID");
                if (!reservationRadiusByStructureId.containsKey(structureId)) {
                    throw new IllegalStateException(
                            "Reservation geometry proved an unrequested structure ID: "
                                    + structureId);
                }
            }
            if (!certifiedPhysicalEnvelopes.keySet().containsAll(provenStructureIds)) {
                throw new IllegalStateException(
                        "Reservation-safe geometry is missing its physical envelope");
            }
            for (var entry : certifiedPhysicalEnvelopes.entrySet()) {
                requireCanonicalIdentifier(entry.getKey(), "physical-envelope structure ID");
                Objects.requireNonNull(entry.getValue(), "physical structure envelope");
                if (!reservationRadiusByStructureId.containsKey(entry.getKey())) {
                    throw new IllegalStateException(
                            "Physical geometry proved an unrequested structure ID: "
                                    + entry.getKey());
                }
            }
            // Each placement is rebuilt with its combined envelope and a suppression flag that
            // holds when every member is proven or when the reservation query reaches every
            // envelope chunk; both tests are false for placements that are not City-Aware or not
            // locatable.
            List<ResolvedPlacement> enrichedPlacements =
                    sourcePolicy.placements().stream().map(placement -> {
                        boolean locatable =
                                locatableCityAwareStructureSetIds.contains(placement.structureSetId());
                        PotentialStructureStartGuardCore.BlockEnvelope physicalEnvelope =
                                combineCertifiedPhysicalEnvelopes(
                                        placement.isCityAware(), locatable,
                                        placement.structureMemberIds(),
                                        certifiedPhysicalEnvelopes);
                        boolean portableExclusionProven =
                                provesPublishedReservationProjection(
                                        placement.isCityAware(), locatable, physicalEnvelope,
                                        placement.reservationHorizontalRadiusBlocks(),
                                        placement.reservationClearanceBlocks(),
                                        MATERIALIZATION_NEIGHBOR_MARGIN,
                                        MATERIALIZATION_NEIGHBOR_MARGIN);
                        boolean projectionSuppressionProven =
                                provesAllReservationMembers(
                                        placement.isCityAware(), locatable,
                                        placement.structureMemberIds(), provenStructureIds)
                                || portableExclusionProven;
                        return new ResolvedPlacement(
                                placement.structureSetId(), placement.kind(),
                                placement.placement(), placement.structureMemberIds(),
                                placement.reservationStructureId(),
                                placement.reservationHorizontalRadiusBlocks(),
                                placement.reservationClearanceBlocks(), projectionSuppressionProven,
                                physicalEnvelope);
                    }).toList();
            // The geometry root is chained onto the source root, while the raw slot keeps the
            // source root for the geometry cache.
            String enrichedRootHash =
                    bindReservationGeometryRoot(sourcePolicy.rootHashSha256(), geometryRoot);
            policy = new ResolvedPolicy(
                    sourcePolicy.identity(), enrichedPlacements,
                    sourcePolicy.reservationCapabilityRootSha256(), geometryRoot, geometrySnapshot,
                    null, null, sourcePolicy.rawRootHashSha256(), enrichedRootHash);
        }

        // The biome cache keys on this root, so a different geometry root means a different cache
        // key.
        Map<String, Structure> biomeStructures =
                exactSurfaceBiomeStructures(registryAccess, policy.placements());
        DtcNativeSurfaceBiomeEligibility.Snapshot biomeSnapshot =
                captureSurfaceBiomeEligibility(
                        checkedLevel, registryAccess, structureState,
                        policy.rootHashSha256(), biomeStructures);
        String biomeRoot = requireCanonicalSha256(
                biomeSnapshot.rootSha256(), "native surface-biome eligibility root");
        String boundRoot = bindSurfaceBiomeEligibilityRoot(
                policy.rootHashSha256(), biomeRoot);
        // Binds the biome root on top; the geometry fields pass through unchanged.
        return new ResolvedPolicy(
                policy.identity(), policy.placements(),
                policy.reservationCapabilityRootSha256(),
                policy.reservationGeometryRootSha256(),
                policy.reservationGeometrySnapshot(),
                biomeRoot, biomeSnapshot, policy.rawRootHashSha256(), boundRoot);
    }

    /** Maps each member ID whose structure class the biome eligibility supports to its instance. */
    private static Map<String, Structure> exactSurfaceBiomeStructures(
            HolderLookup.Provider registryLookup, List<ResolvedPlacement> placements) {
        // Member IDs are looked up again, so one that left the registry since resolution throws
        // instead of being skipped.
        HolderLookup.RegistryLookup<Structure> structures =
                Objects.requireNonNull(registryLookup, "registry lookup")
                        .m_255025_(Registries.f_256944_);
        TreeMap<String, Structure> eligibleStructures = new TreeMap<>();
        for (ResolvedPlacement placement : Objects.requireNonNull(placements, "resolved placements")) {
            for (String structureId : placement.structureMemberIds()) {
                Structure structure =
                        structures.m_254902_(
                                        ResourceKey.m_135785_(
                                                Registries.f_256944_, ResourceLocation.parse(structureId)))
                                .orElseThrow(() -> new IllegalStateException(
                                        "Resolved surface-biome member left the registry: "
                                                + structureId))
                                .m_203334_();
                // Members of unsupported classes stay out of the map and never reach the biome
                // capture.
                if (!DtcNativeSurfaceBiomeEligibility.supportedStructureClass(structure.getClass())) {
                    continue;
                }
                // The same ID can appear in several sets; it must resolve to the identical
                // instance each time.
                Structure previous = eligibleStructures.putIfAbsent(structureId, structure);
                if (previous != null && previous != structure) {
                    throw new IllegalStateException(
                            "Surface-biome structure identity changed during policy capture: "
                                    + structureId);
                }
            }
        }
        return Map.copyOf(eligibleStructures);
    }

    /**
     * Synchronized on the class like the geometry capture and both cache clears, so cache reads
     * and replacements never interleave.
     */
    private static synchronized DtcNativeSurfaceBiomeEligibility.Snapshot
            captureSurfaceBiomeEligibility(
                    ServerLevel level, HolderLookup.Provider registryAccess,
                    ChunkGeneratorStructureState structureState, String basePolicyRootSha256,
                    Map<String, Structure> structures) {
        // Read so a replacement during the capture is detected; the resource manager is not part
        // of the cache key.
        ResourceManager resourceManager = level.m_7654_().m_177941_();
        ChunkGenerator generator = level.m_7726_().m_8481_();
        BiomeSource biomeSource = level.m_7726_().m_8481_().m_62218_();
        RandomState randomState = level.m_7726_().m_214994_();
        Climate.Sampler climate = level.m_7726_().m_214994_().m_224579_();
        SurfaceBiomeEligibilityCache cached = surfaceBiomeEligibilityCache;
        // A hit requires every source to be the identical live object and the same base root. A
        // cleared weak reference yields null, which never equals a current source, so the capture
        // is redone. The capture reads the level, its generator and registries but not the
        // resource manager, which every data reload replaces: so an unchanged reload reuses the
        // capture the live probe owns, which could not be captured again while that probe is open.
        if (cached != null
                && cached.level().get() == level
                && cached.registryLookup().get() == registryAccess
                && cached.structureState().get() == structureState
                && cached.generator().get() == generator
                && cached.biomeSource().get() == biomeSource
                && cached.randomState().get() == randomState
                && cached.climateSampler().get() == climate
                && cached.basePolicyRootSha256().equals(basePolicyRootSha256)
                && sameStructureIdentities(cached.structures(), structures)) {
            return cached.snapshot();
        }

        DtcNativeSurfaceBiomeEligibility.Snapshot snapshot =
                Objects.requireNonNull(
                        DtcNativeSurfaceBiomeEligibility.capture(level, structures),
                        "native surface-biome eligibility snapshot");
        // Reject a capture whose sources were replaced while it ran.
        if (level.m_7654_().m_177941_() != resourceManager
                || level.m_9598_() != registryAccess
                || level.m_7726_().m_255415_() != structureState
                || level.m_7726_().m_8481_() != generator
                || level.m_7726_().m_8481_().m_62218_() != biomeSource
                || level.m_7726_().m_214994_() != randomState
                || level.m_7726_().m_214994_().m_224579_() != climate) {
            throw new IllegalStateException(
                    "Surface-biome source identity changed during cold capture");
        }
        // Structures are held weakly, so the cache never keeps registry objects alive; a collected
        // one makes sameStructureIdentities fail and forces a new capture.
        TreeMap<String, WeakReference<Structure>> retainedStructures = new TreeMap<>();
        structures.forEach((id, structure) -> retainedStructures.put(
                id, new WeakReference<>(Objects.requireNonNull(structure, "structure"))));
        surfaceBiomeEligibilityCache = new SurfaceBiomeEligibilityCache(
                new WeakReference<>(level),
                new WeakReference<>(registryAccess), new WeakReference<>(structureState),
                new WeakReference<>(generator), new WeakReference<>(biomeSource),
                new WeakReference<>(randomState), new WeakReference<>(climate),
                Map.copyOf(retainedStructures),
                requireCanonicalSha256(basePolicyRootSha256, "biome-bound base policy root"),
                snapshot);
        return snapshot;
    }

    /**
     * Key sets must match exactly, and each cached reference must still yield the identical
     * instance; a cleared reference yields null and fails.
     */
    private static boolean sameStructureIdentities(
            Map<String, WeakReference<Structure>> cached, Map<String, Structure> requested) {
        if (!cached.keySet().equals(requested.keySet())) {
            return false;
        }
        for (var entry : requested.entrySet()) {
            WeakReference<Structure> reference = cached.get(entry.getKey());
            if (reference == null || reference.get() != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears only when the policy carries a biome snapshot and the cache still holds that exact
     * snapshot for this state, so a newer capture made for another policy survives.
     */
    private static synchronized void clearSurfaceBiomeEligibilityCache(
            ChunkGeneratorStructureState structureState, ResolvedPolicy policy) {
        if (policy.surfaceBiomeEligibilitySnapshot() == null) {
            return;
        }
        SurfaceBiomeEligibilityCache cached = surfaceBiomeEligibilityCache;
        if (cached != null
                && cached.structureState().get() == structureState
                && cached.snapshot() == policy.surfaceBiomeEligibilitySnapshot()) {
            surfaceBiomeEligibilityCache = null;
        }
    }

    /** True when the locate anchor of sample chunks is exactly their block origin at y = 0. */
    private static boolean hasExactChunkAlignedLocateAnchor(StructurePlacement placement) {
        // Three sample chunks, one with negative coordinates, must anchor at their chunk's block
        // origin at y 0; chunk (-17, 23) must anchor at block (-272, 0, 368).
        StructurePlacement checkedPlacement = Objects.requireNonNull(placement, "structure placement");
        for (ChunkPos probe : List.of(new ChunkPos(0, 0), new ChunkPos(1, -1), new ChunkPos(-17, 23))) {
            BlockPos anchor = checkedPlacement.m_227039_(probe);
            if (anchor.m_123341_() != Math.multiplyExact(probe.f_45578_, 16)
                    || anchor.m_123342_() != 0
                    || anchor.m_123343_() != Math.multiplyExact(probe.f_45579_, 16)) {
                return false;
            }
        }
        return true;
    }

    /** Every member of the set must be proven; one proven member is not enough. */
    static boolean provesAllReservationMembers(
            boolean isCityAware, boolean hasExactChunkAlignedLocateAnchor, List<String> structureMemberIds,
            Set<String> provenStructureIds) {
        // The copies reject null entries, and an empty member list never proves anything. Example:
        // members [a, b] with proven {a} give false.
        List<String> members =
                List.copyOf(Objects.requireNonNull(structureMemberIds, "structure member IDs"));
        Set<String> proven = Set.copyOf(Objects.requireNonNull(provenStructureIds, "proven structure IDs"));
        return isCityAware && hasExactChunkAlignedLocateAnchor
                && !members.isEmpty() && proven.containsAll(members);
    }

    /**
     * True when the reservation query of the placement reaches every chunk of its combined physical
     * envelope and the publication margin is at least the planning margin.
     */
    static boolean provesPublishedReservationProjection(
            boolean isCityAware, boolean hasExactChunkAlignedLocateAnchor,
            PotentialStructureStartGuardCore.BlockEnvelope physicalEnvelope,
            int reservationHorizontalRadiusBlocks, int reservationClearanceBlocks,
            int coveredProjectionMarginChunks, int incidentProjectionMarginChunks) {
        // Negative margins are argument errors; otherwise all five conditions must hold, with the
        // reach test delegated to reservationQueryReachesEveryEnvelopeChunk. resolve(ServerLevel)
        // passes MATERIALIZATION_NEIGHBOR_MARGIN for both margins, so the margin comparison holds
        // there.
        if (coveredProjectionMarginChunks < 0 || incidentProjectionMarginChunks < 0) {
            throw new IllegalArgumentException("Planning and publication margins must be non-negative");
        }
        return isCityAware && hasExactChunkAlignedLocateAnchor && physicalEnvelope != null
                && incidentProjectionMarginChunks >= coveredProjectionMarginChunks
                && PotentialStructureStartGuardCore.reservationQueryReachesEveryEnvelopeChunk(
                        physicalEnvelope, reservationHorizontalRadiusBlocks,
                        reservationClearanceBlocks);
    }

    /** Union of all member envelopes, or null when any member lacks a certified envelope. */
    static PotentialStructureStartGuardCore.BlockEnvelope combineCertifiedPhysicalEnvelopes(
            boolean isCityAware, boolean hasExactChunkAlignedLocateAnchor,
            List<String> structureMemberIds, Map<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedEnvelopes) {
        // Members are folded in list order with union; the first member without a certified
        // envelope makes the result null, so a partial union is never returned.
        List<String> members =
                List.copyOf(Objects.requireNonNull(structureMemberIds, "structure member IDs"));
        Map<String, PotentialStructureStartGuardCore.BlockEnvelope> envelopes =
                Map.copyOf(Objects.requireNonNull(certifiedEnvelopes, "certified physical envelopes"));
        if (!isCityAware || !hasExactChunkAlignedLocateAnchor || members.isEmpty()) {
            return null;
        }
        PotentialStructureStartGuardCore.BlockEnvelope combined = null;
        for (String member : members) {
            PotentialStructureStartGuardCore.BlockEnvelope memberEnvelope = envelopes.get(member);
            if (memberEnvelope == null) {
                return null;
            }
            combined = combined == null ? memberEnvelope : combined.union(memberEnvelope);
        }
        return combined;
    }

    /**
     * A hit needs the identical resource manager, registry lookup and structure state plus an
     * equal raw root; because the resource manager is part of this key, every data reload
     * recaptures the geometry. The radius map is not compared.
     */
    private static synchronized DtcSinglePieceReservationGeometry.Snapshot captureReservationGeometry(
            ServerLevel level, HolderLookup.Provider registryLookup,
            ChunkGeneratorStructureState structureState, String rawPolicyRootSha256,
            Map<String, Integer> maximumHorizontalRadiusByStructureId) {
        ResourceManager resourceManager = level.m_7654_().m_177941_();
        GeometryCache cached = reservationGeometryCache;
        if (cached != null
                && cached.resourceManager().get() == resourceManager
                && cached.registryLookup().get() == registryLookup
                && cached.structureState().get() == structureState
                && cached.rawPolicyRootSha256().equals(rawPolicyRootSha256)) {
            return cached.snapshot();
        }

        DtcSinglePieceReservationGeometry.Snapshot snapshot =
                Objects.requireNonNull(
                        DtcSinglePieceReservationGeometry.capture(
                                level, maximumHorizontalRadiusByStructureId),
                        "single-piece reservation geometry snapshot");
        // Do not cache a snapshot whose sources differ from the level's current ones.
        if (level.m_7654_().m_177941_() != resourceManager
                || level.m_9598_() != registryLookup
                || level.m_7726_().m_255415_() != structureState) {
            throw new IllegalStateException(
                    "Reservation geometry source identity changed during cold capture");
        }
        // Stored behind weak references; the raw root is validated here, so a malformed root
        // throws after the capture instead of being cached.
        reservationGeometryCache = new GeometryCache(
                new WeakReference<>(resourceManager), new WeakReference<>(registryLookup),
                new WeakReference<>(structureState),
                requireCanonicalSha256(rawPolicyRootSha256, "raw structure-policy root"), snapshot);
        return snapshot;
    }

    /**
     * Clears only an entry for this state whose raw root and snapshot object are the ones this
     * policy carries.
     */
    private static synchronized void clearReservationGeometryCache(
            ChunkGeneratorStructureState structureState, ResolvedPolicy policy) {
        if (policy.reservationGeometryRootSha256() == null) {
            return;
        }
        GeometryCache cached = reservationGeometryCache;
        if (cached != null
                && cached.structureState().get() == structureState
                && cached.rawPolicyRootSha256().equals(policy.rawRootHashSha256())
                && cached.snapshot() == policy.reservationGeometrySnapshot()) {
            reservationGeometryCache = null;
        }
    }

    /** Domain-separated root composition of the base policy and the reservation capability. */
    static String bindReservationCapabilityRoot(
            String basePolicyRootSha256, String reservationCapabilityRootSha256) {
        // Without a capability the base root is returned as is, so policies with no City-Aware
        // placement keep their source root.
        String basePolicyRoot = requireCanonicalSha256(basePolicyRootSha256, "base policy root");
        if (reservationCapabilityRootSha256 == null) {
            return basePolicyRoot;
        }
        String capabilityRoot = requireCanonicalSha256(
                reservationCapabilityRootSha256, "reservation capability root");
        try {
            // Domain label, base root and capability root are hashed as NUL-terminated UTF-8
            // fields, and the digest is rendered as lowercase hex.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(digest, "dtc-cities:potential-structure-policy-with-reservation-capability:v1");
            updateRootField(digest, basePolicyRoot);
            updateRootField(digest, capabilityRoot);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /** Binds the captured reservation geometry and the projection margins into the policy root. */
    static String bindReservationGeometryRoot(
            String reservationBoundPolicyRootSha256, String reservationGeometryRootSha256) {
        String policyRoot = requireCanonicalSha256(reservationBoundPolicyRootSha256, "reservation-bound policy root");
        String geometryRoot = requireCanonicalSha256(
                reservationGeometryRootSha256, "reservation geometry root");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A separate domain label keeps this composition distinct from the capability and
            // biome compositions even over identical inputs.
            updateRootField(digest, "dtc-cities:potential-structure-policy-with-reservation-geometry:v2");
            updateRootField(digest, policyRoot);
            updateRootField(digest, geometryRoot);
            // The margins are part of the root so a change to either alters every bound root.
            updateRootField(digest, Integer.toString(
                    MATERIALIZATION_NEIGHBOR_MARGIN));
            updateRootField(digest, Integer.toString(MATERIALIZATION_NEIGHBOR_MARGIN));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /** Binds the surface-biome eligibility snapshot into the policy root. */
    static String bindSurfaceBiomeEligibilityRoot(
            String basePolicyRootSha256, String surfaceBiomeEligibilityRootSha256) {
        // Applied last in resolve(ServerLevel), on top of the capability- and geometry-bound root.
        String basePolicyRoot = requireCanonicalSha256(
                basePolicyRootSha256, "surface-biome base policy root");
        String biomeRoot = requireCanonicalSha256(
                surfaceBiomeEligibilityRootSha256, "surface-biome eligibility root");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(digest, "dtc-cities:potential-structure-policy-with-surface-biome-eligibility:v1");
            updateRootField(digest, basePolicyRoot);
            updateRootField(digest, biomeRoot);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /**
     * Terminating every field keeps the framing unambiguous: fields ab and c hash differently from
     * a and bc.
     */
    private static void updateRootField(MessageDigest digest, String field) {
        // Each field is terminated by a NUL byte.
        digest.update(field.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /**
     * Accepts exactly 64 lowercase hex digits; uppercase or any other length throws. The value is
     * returned for chaining.
     */
    private static String requireCanonicalSha256(String value, String description) {
        Objects.requireNonNull(value, description);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(description + " is not canonical SHA-256 hex");
        }
        return value;
    }

    /**
     * Only a JSON string primitive qualifies; a number, object, JSON null or absent field throws.
     */
    private static String requireJsonString(JsonObject object, String field) {
        JsonElement element = Objects.requireNonNull(object, "encoded placement").get(field);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Settlements placement lacks exact string field " + field);
        }
        return element.getAsString();
    }

    /**
     * Accepts any JSON number that is exactly an int: 12 and 12.0 pass, while 12.5 and 3000000000
     * throw.
     */
    private static int requireJsonInt(JsonObject object, String field) {
        JsonElement element = Objects.requireNonNull(object, "encoded placement").get(field);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Settlements placement lacks exact integer field " + field);
        }
        try {
            return element.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Settlements placement field is not an exact integer: " + field, e);
        }
    }

    /**
     * The parsed form must print back exactly as given, so only canonical text passes; a value
     * that parses to null also throws.
     */
    private static String requireCanonicalIdentifier(String value, String description) {
        ResourceLocation location = ResourceLocation.m_135820_(value);
        if (location == null || !location.toString().equals(value)) {
            throw new IllegalArgumentException(description + " is not a canonical identifier");
        }
        return value;
    }

    /**
     * Inclusive range 0..4096 blocks, used for both radius and clearance.
     */
    private static int requireReservationDistance(int distance, String fieldName) {
        if (distance < 0 || distance > 4096) {
            throw new IllegalArgumentException(
                    "Settlements reservation " + fieldName + " is outside 0..4096");
        }
        return distance;
    }

    /** Verifies the Lost Cities Config fields this guard reads. */
    static void requireRuntimeAbi() {
        // Checks the four config fields this guard reads: the private list field through
        // requireAvoidStructuresField plus an exact declared type, and the three flags as public
        // static final fields of exact type.
        if (requireAvoidStructuresField().getType() != ForgeConfigSpec.ConfigValue.class) {
            throw new IllegalStateException("Lost Cities AVOID_STRUCTURES field type differs");
        }
        requirePublicStaticFinalField("AVOID_VILLAGES", ForgeConfigSpec.BooleanValue.class);
        requirePublicStaticFinalField("AVOID_STRUCTURES_ADJACENT", ForgeConfigSpec.BooleanValue.class);
        requirePublicStaticFinalField("AVOID_VILLAGES_ADJACENT", ForgeConfigSpec.BooleanValue.class);
    }

    private static void requirePublicStaticFinalField(String name, Class<?> expectedType) {
        try {
            // getField sees only public fields, so a non-public flag surfaces as a missing
            // capability.
            Field field = Config.class.getField(name);
            int modifiers = field.getModifiers();
            if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)
                    || !Modifier.isFinal(modifiers) || field.getType() != expectedType) {
                throw new IllegalStateException(
                        "Lost Cities Config field capability differs: " + name);
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalStateException(
                    "Missing Lost Cities Config field capability: " + name, e);
        }
    }

    /** The private AVOID_STRUCTURES ConfigValue is read reflectively. */
    private static Field requireAvoidStructuresField() {
        try {
            // getDeclaredField reaches the private field; trySetAccessible must succeed, so a
            // refused access turns into this guard's IllegalStateException.
            Field field = Config.class.getDeclaredField(AVOID_STRUCTURES_FIELD);
            int modifiers = field.getModifiers();
            if (!Modifier.isPrivate(modifiers) || !Modifier.isStatic(modifiers)
                    || !Modifier.isFinal(modifiers) || !field.trySetAccessible()) {
                throw new IllegalStateException("Lost Cities AVOID_STRUCTURES field shape/access differs");
            }
            return field;
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalStateException(
                    "Cannot access Lost Cities' raw AVOID_STRUCTURES ConfigValue", e);
        }
    }

    /**
     * Reads the raw list reflectively, requires each entry to be a canonical identifier string,
     * and collects them into a TreeSet, so duplicates collapse and the order is sorted: [b:x, a:y,
     * a:y] becomes [a:y, b:x]. The three flags are read from their public fields.
     */
    private static LostCitiesConfigSnapshot readLostCitiesConfig() {
        try {
            Object value = requireAvoidStructuresField().get(null);
            if (!(value instanceof ForgeConfigSpec.ConfigValue<?> configValue)) {
                throw new IllegalStateException("Lost Cities AVOID_STRUCTURES is not a ConfigValue");
            }
            Object raw = configValue.get();
            if (!(raw instanceof List<?> values)) {
                throw new IllegalStateException("Lost Cities AVOID_STRUCTURES value is not a list");
            }
            TreeSet<String> ids = new TreeSet<>();
            for (Object entry : values) {
                if (entry instanceof String id) {
                    ResourceLocation parsed = ResourceLocation.m_135820_(id);
                    // Reject aliases and non-canonical forms before treating duplicates as equal.
                    if (parsed == null || !parsed.toString().equals(id)) {
                        throw new IllegalStateException(
                                "Lost Cities AVOID_STRUCTURES contains a non-canonical ID: " + id);
                    }
                    ids.add(id);
                } else {
                    throw new IllegalStateException("Lost Cities AVOID_STRUCTURES contains a non-string");
                }
            }
            return new LostCitiesConfigSnapshot(
                    List.copyOf(ids), Config.AVOID_VILLAGES.get(),
                    Config.AVOID_STRUCTURES_ADJACENT.get(), Config.AVOID_VILLAGES_ADJACENT.get());
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalStateException(
                    "Cannot read Lost Cities' raw AVOID_STRUCTURES ConfigValue", e);
        }
    }

    /**
     * The holder needs a registry key, the registry must hold that key, and the registered value
     * must be the identical object; only then is the ID string returned.
     */
    private static String requireStructureId(
            Holder<Structure> structure, HolderLookup.RegistryLookup<Structure> structures) {
        ResourceKey<Structure> key = structure.m_203543_()
                .orElseThrow(() -> new IllegalArgumentException("Structure-set member has no registry identity"));
        Holder.Reference<Structure> registered = structures.m_254902_(key).orElseThrow(
                () -> new IllegalArgumentException(
                        "Structure-set member is absent from registry: " + key.m_135782_()));
        if (registered.m_203334_() != structure.m_203334_()) {
            throw new IllegalArgumentException(
                    "Structure-set member/registry identity differs: " + key.m_135782_());
        }
        return key.m_135782_().toString();
    }

    /**
     * Classes are compared exactly, so any subclass of the vanilla placements other than the two
     * named ones is rejected; the named ones pass their verification before being treated as
     * random spread.
     */
    private static PotentialStructureStartGuardCore.PlacementKind placementKind(
            StructurePlacement placement) {
        Class<?> placementClass = Objects.requireNonNull(placement, "placement").getClass();
        if (placementClass == RandomSpreadStructurePlacement.class) {
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placementClass.getName())) {
            requireExactCityAwareRandomSpreadAbi(placementClass);
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME.equals(placementClass.getName())) {
            requireRadioTowersRandomSpreadAbi(placementClass);
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (placementClass == ConcentricRingsStructurePlacement.class) {
            return PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS;
        }
        // Unknown placement types fail closed.
        throw new IllegalArgumentException(
                "Unsupported structure placement type (fail closed): " + placementClass.getName());
    }

    /** Serializes the placement with the Minecraft codec into canonical JSON used as its identity. */
    private static String encodeCanonicalPlacement(
            HolderLookup.Provider registryLookup, StructurePlacement placement,
            PotentialStructureStartGuardCore.PlacementKind expectedKind) {
        try {
            // The canonical string is computed before the type check, and any runtime failure
            // while encoding, canonicalizing or checking is rewrapped under one message.
            RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, registryLookup);
            JsonElement encoded = Port211.getOrThrow(StructurePlacement.f_205036_.encodeStart(ops, placement));
            String rawJson = canonicalJson(encoded);
            // The codec's type field is matched against the runtime class, so a placement encoded
            // under another codec's type is rejected.
            String codecType = encoded.getAsJsonObject().get("type").getAsString();
            PotentialStructureStartGuardCore.PlacementKind bound =
                    requireBoundPlacementCodecType(placement.getClass(), codecType);
            if (bound != expectedKind) {
                throw new IllegalArgumentException(
                        "Placement codec type differs from runtime class");
            }
            return rawJson;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Could not bind structure-placement identity", e);
        }
    }

    /** Couples each encoded codec type to the exact runtime class it is accepted for. */
    static PotentialStructureStartGuardCore.PlacementKind requireBoundPlacementCodecType(
            Class<?> placementClass, String encodedType) {
        // Named subclasses are matched by class name before the generic lookup; for all other
        // classes the lookup's kind must map to exactly that vanilla runtime class.
        Objects.requireNonNull(placementClass, "placement class");
        Objects.requireNonNull(encodedType, "encoded placement type");
        if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placementClass.getName())) {
            requireExactCityAwareRandomSpreadAbi(placementClass);
            if (!CITY_AWARE_RANDOM_SPREAD_CODEC_ID.equals(encodedType)) {
                throw new IllegalArgumentException(
                        "Settlements placement codec type differs from its exact runtime class");
            }
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME.equals(placementClass.getName())) {
            requireRadioTowersRandomSpreadAbi(placementClass);
            if (!RADIO_TOWERS_RANDOM_SPREAD_CODEC_ID.equals(encodedType)) {
                throw new IllegalArgumentException(
                        "RadioTowers placement codec type differs from its bound runtime class");
            }
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        PotentialStructureStartGuardCore.PlacementKind kind =
                PotentialStructureStartGuardCore.PlacementKind.requireKnown(encodedType);
        if ((kind == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                        && placementClass != RandomSpreadStructurePlacement.class)
                || (kind == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                        && placementClass != ConcentricRingsStructurePlacement.class)) {
            throw new IllegalArgumentException(
                    "Placement codec type differs from exact supported runtime class");
        }
        return kind;
    }

    /**
     * Double-checked: the volatile read skips the lock after the first success, and the recheck
     * under the class lock stops two threads verifying at once. A failure leaves the cache
     * unchanged, so the next call verifies again; another Class object with the same name replaces
     * the cached one once verified.
     */
    private static void requireRadioTowersRandomSpreadAbi(Class<?> placementClass) {
        if (verifiedRadioTowersRandomSpreadClass == placementClass) {
            return;
        }
        synchronized (PotentialStructureStartGuard.class) {
            if (verifiedRadioTowersRandomSpreadClass == placementClass) {
                return;
            }
            verifyNamedRandomSpreadSubtype(placementClass, RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME, "RadioTowers");
            verifiedRadioTowersRandomSpreadClass = placementClass;
        }
    }

    /** Verifies the Settlements placement class once per Class reference. */
    private static void requireExactCityAwareRandomSpreadAbi(Class<?> placementClass) {
        // Same double-checked pattern as the other named class, but this verification also hashes
        // the class bytes.
        if (verifiedCityAwareRandomSpreadClass == placementClass) {
            return;
        }
        synchronized (PotentialStructureStartGuard.class) {
            if (verifiedCityAwareRandomSpreadClass == placementClass) {
                return;
            }
            verifyExactCityAwareRandomSpreadAbi(placementClass);
            verifiedCityAwareRandomSpreadClass = placementClass;
        }
    }

    /**
     * Loads the expected class by name through this class's loader without initializing it and
     * requires the very same Class object, then checks its shape and hashes its class-file
     * resource. The stream must stay within the read cap, match the exact length and produce the
     * expected SHA-256; an overflow of the byte count is reported as a hashing failure.
     */
    private static void verifyExactCityAwareRandomSpreadAbi(Class<?> placementClass) {
        final Class<?> expectedClass;
        try {
            expectedClass = Class.forName(
                    CITY_AWARE_RANDOM_SPREAD_CLASS_NAME, false,
                    PotentialStructureStartGuard.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | SecurityException e) {
            throw new IllegalArgumentException(
                    "Settlements placement runtime class is unavailable", e);
        }
        if (placementClass != expectedClass) {
            throw new IllegalArgumentException(
                    "Settlements placement runtime class identity differs");
        }
        verifyFinalVanillaRandomSpreadSubtype(placementClass, "Settlements");
        // Resource path of the class file, for example a.b.C becomes /a/b/C.class, resolved
        // through the class itself.
        String resourcePath = "/" + placementClass.getName().replace('.', '/') + ".class";
        try (InputStream classStream = placementClass.getResourceAsStream(resourcePath)) {
            if (classStream == null) {
                throw new IllegalArgumentException("Settlements placement class bytes are unavailable");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8_192];
            int bytesRead = 0;
            // Bytes are counted as they arrive, so the cap stops reading before the digest covers
            // more than MAX_PLACEMENT_CLASS_BYTES.
            for (int read; (read = classStream.read(buffer)) != -1;) {
                bytesRead = Math.addExact(bytesRead, read);
                if (bytesRead > MAX_PLACEMENT_CLASS_BYTES) {
                    throw new IllegalArgumentException(
                            "Settlements placement class exceeds the cold-binding byte limit");
                }
                digest.update(buffer, 0, read);
            }
            String observedHash = HexFormat.of().formatHex(digest.digest());
            if (bytesRead != CITY_AWARE_RANDOM_SPREAD_CLASS_BYTES
                    || !CITY_AWARE_RANDOM_SPREAD_CLASS_SHA256.equals(observedHash)) {
                throw new IllegalArgumentException(
                        "Settlements placement class content differs from the bound implementation");
            }
        } catch (IOException | NoSuchAlgorithmException | ArithmeticException e) {
            throw new IllegalArgumentException("Could not hash the Settlements placement class", e);
        }
    }

    /**
     * The identity and shape checks shared with the City-Aware class, without the byte hash.
     */
    private static void verifyNamedRandomSpreadSubtype(
            Class<?> placementClass, String expectedClassName, String label) {
        final Class<?> expectedClass;
        try {
            expectedClass = Class.forName(expectedClassName, false, PotentialStructureStartGuard.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | SecurityException e) {
            throw new IllegalArgumentException(label + " placement runtime class is unavailable", e);
        }
        if (placementClass != expectedClass) {
            throw new IllegalArgumentException(label + " placement runtime class identity differs");
        }
        verifyFinalVanillaRandomSpreadSubtype(placementClass, label);
    }

    /**
     * Requires a public final direct subclass of the Vanilla random spread placement that inherits,
     * without overriding, the lattice, frequency and locate-anchor methods.
     */
    private static void verifyFinalVanillaRandomSpreadSubtype(Class<?> placementClass, String label) {
        // Public, final and a direct subclass of the vanilla random spread, so no class can sit
        // between them or extend it further.
        if (!Modifier.isPublic(placementClass.getModifiers())
                || !Modifier.isFinal(placementClass.getModifiers())
                || placementClass.getSuperclass() != RandomSpreadStructurePlacement.class) {
            throw new IllegalArgumentException(label + " placement runtime class shape differs");
        }
        // Vanilla methods are found by return and parameter types rather than by name: the lattice
        // by its long and two int parameters, the anchor by its ChunkPos parameter, and the three
        // frequency values by return type with no parameters.
        final Method lattice = vanillaMethod(RandomSpreadStructurePlacement.class, label, "potential-start lattice",
                ChunkPos.class, long.class, int.class, int.class);
        final Method locateAnchor =
                vanillaMethod(StructurePlacement.class, label, "locate anchor", BlockPos.class, ChunkPos.class);
        final List<Method> frequencyMethods = List.of(
                vanillaMethod(StructurePlacement.class, label, "frequency", float.class),
                vanillaMethod(StructurePlacement.class, label, "frequency reduction method",
                        StructurePlacement.FrequencyReductionMethod.class),
                vanillaMethod(StructurePlacement.class, label, "salt", int.class));
        // None of the five may be declared by the subclass itself, which rules out overrides with
        // the same parameters.
        requireNotDeclared(placementClass, lattice,
                label + " placement unexpectedly overrides the potential-start lattice", label);
        for (Method frequencyMethod : frequencyMethods) {
            requireNotDeclared(placementClass, frequencyMethod,
                    label + " placement unexpectedly overrides the Vanilla frequency gate", label);
        }
        requireNotDeclared(placementClass, locateAnchor,
                label + " placement unexpectedly overrides the locate anchor", label);
        try {
            // getMethod resolves the public lattice as seen from the subclass, and it must land on
            // the vanilla declaring class.
            Method actualLattice =
                    placementClass.getMethod(lattice.getName(), lattice.getParameterTypes());
            if (actualLattice.getDeclaringClass() != RandomSpreadStructurePlacement.class
                    || actualLattice.getReturnType() != ChunkPos.class
                    || !Modifier.isPublic(actualLattice.getModifiers())
                    || Modifier.isStatic(actualLattice.getModifiers())) {
                throw new IllegalArgumentException(
                        label + " placement does not inherit the exact Vanilla lattice ABI");
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot bind " + label + " potential-start lattice ABI", e);
        }
        // Frequency methods need not be public, which getMethod would miss, so inheritedMethod
        // walks declared methods up the superclass chain; null counts as a failure.
        for (Method frequencyMethod : frequencyMethods) {
            Method actualFrequencyMethod = inheritedMethod(placementClass, frequencyMethod);
            if (actualFrequencyMethod == null
                    || actualFrequencyMethod.getDeclaringClass() != StructurePlacement.class
                    || actualFrequencyMethod.getReturnType() != frequencyMethod.getReturnType()
                    || Modifier.isStatic(actualFrequencyMethod.getModifiers())) {
                throw new IllegalArgumentException(
                        label + " placement does not inherit the exact Vanilla frequency ABI");
            }
        }
        try {
            // The locate anchor gets the same public-inheritance check as the lattice.
            Method actualLocateAnchor =
                    placementClass.getMethod(locateAnchor.getName(), locateAnchor.getParameterTypes());
            if (actualLocateAnchor.getDeclaringClass() != StructurePlacement.class
                    || actualLocateAnchor.getReturnType() != BlockPos.class
                    || !Modifier.isPublic(actualLocateAnchor.getModifiers())
                    || Modifier.isStatic(actualLocateAnchor.getModifiers())) {
                throw new IllegalArgumentException(
                        label + " placement does not inherit the exact Vanilla locate ABI");
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot bind " + label + " placement locate ABI", e);
        }
    }

    /**
     * Scans only the owner's own declared methods, skipping static, synthetic and bridge ones, for
     * an exact return and parameter match; zero or several matches throw, so the binding is
     * unique.
     */
    private static Method vanillaMethod(
            Class<?> owner, String label, String abiName, Class<?> expectedReturnType,
            Class<?>... parameterTypes) {
        final Method result;
        try {
            Method match = null;
            for (Method method : owner.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) && !method.isSynthetic()
                        && !method.isBridge() && method.getReturnType() == expectedReturnType
                        && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                    if (match != null) {
                        throw new IllegalArgumentException(
                                "Cannot bind " + label + " placement " + abiName + " ABI: ambiguous Vanilla signature");
                    }
                    match = method;
                }
            }
            result = match;
        } catch (SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot inspect Vanilla " + owner.getSimpleName() + " for the " + label + " placement", e);
        }
        if (result == null) {
            throw new IllegalArgumentException(
                    "Cannot bind " + label + " placement " + abiName + " ABI: Vanilla signature missing");
        }
        return result;
    }

    /**
     * Finding a declaration is the failure case; NoSuchMethodException means the method is only
     * inherited, and the check passes.
     */
    private static void requireNotDeclared(Class<?> placementClass, Method method, String failure, String label) {
        try {
            placementClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return;
        } catch (SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot inspect " + label + " placement runtime class", e);
        }
        throw new IllegalArgumentException(failure);
    }

    /**
     * Returns the nearest declaration from the class upward; a security failure yields null, which
     * the caller rejects.
     */
    private static Method inheritedMethod(Class<?> placementClass, Method method) {
        Class<?> current = placementClass;
        while (current != null) {
            try {
                return current.getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                current = current.getSuperclass();
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }

    // Sorted object keys make the encoding independent of map iteration order.
    private static String canonicalJson(JsonElement element) {
        StringBuilder canonical = new StringBuilder(1_024);
        // The one-element array is a mutable node counter shared by the whole recursion.
        appendCanonical(canonical, Objects.requireNonNull(element, "placement JSON"), 0, new int[] {0});
        // Final check in UTF-8 bytes; the checks made while building compare char counts, which
        // can be smaller for non-ASCII text.
        if (canonical.toString().getBytes(StandardCharsets.UTF_8).length > MAX_CANONICAL_JSON_BYTES) {
            throw new IllegalArgumentException("Placement identity JSON is too large");
        }
        return canonical.toString();
    }

    private static void appendCanonical(
            StringBuilder output, JsonElement element, int depth, int[] nodeCount) {
        // Checked on entry to every element. Example: {"a":[1]} counts three nodes: the object,
        // the array and the number.
        if (depth > MAX_JSON_DEPTH || ++nodeCount[0] > MAX_JSON_NODES) {
            throw new IllegalArgumentException("Placement identity JSON exceeds structural limits");
        }
        // Java null and every JsonNull encode as the same null atom.
        if (element == null || element instanceof JsonNull || element.isJsonNull()) {
            output.append("null");
            if (output.length() > MAX_CANONICAL_JSON_BYTES) {
                throw new IllegalArgumentException("Placement identity JSON is too large");
            }
            return;
        }
        if (element.isJsonObject()) {
            output.append('{');
            boolean first = true;
            // Entries are sorted by key in String natural order, and keys are written through
            // JsonPrimitive, so they are quoted and escaped the way Gson does.
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList()) {
                if (!first) {
                    output.append(',');
                }
                first = false;
                output.append(new JsonPrimitive(entry.getKey())).append(':');
                appendCanonical(output, entry.getValue(), depth + 1, nodeCount);
            }
            output.append('}');
        } else if (element.isJsonArray()) {
            output.append('[');
            boolean first = true;
            // Array order is kept, since it is part of the value.
            for (JsonElement item : element.getAsJsonArray()) {
                if (!first) {
                    output.append(',');
                }
                first = false;
                appendCanonical(output, item, depth + 1, nodeCount);
            }
            output.append(']');
        } else if (element.isJsonPrimitive()) {
            // Primitives are written in Gson's own string form.
            output.append(element.getAsJsonPrimitive());
        } else {
            throw new IllegalArgumentException(
                    "Unsupported placement JSON node: " + element.getClass().getName());
        }
        // Checking after every element stops growth early instead of only at the end.
        if (output.length() > MAX_CANONICAL_JSON_BYTES) {
            throw new IllegalArgumentException("Placement identity JSON is too large");
        }
    }
}
