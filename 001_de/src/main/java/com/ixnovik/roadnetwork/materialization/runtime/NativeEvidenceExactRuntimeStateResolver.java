/*
 * Decides, for one chunk, which exact block state a prepared write may overwrite and which exact
 * state it may place, using verified native evidence for each cell. The constructor checks the
 * evidence, the reopened purpose demand and the ownership gate result against each other so that
 * all three cover the same cell addresses. It then stores per-address lookups and the position
 * sets bound by the helper write classes. knownSource runs a fixed chain of specialised source
 * matchers and falls back to the generic exactStateCandidateAfterAuthority check, while
 * replacement checks a resolved material against the registry and its shape. Both entry points
 * first call requireScope, and every candidate state is rebuilt from the block registry by
 * lookupExact and must round-trip to the exact id and property map observed.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;

import de.calsator.world.port211.Port211;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Implements the adapter's ExactRuntimeStateResolver; each answer is a list holding zero or one
 * ExactState, and an empty list means the write or material is refused.
 */
final class NativeEvidenceExactRuntimeStateResolver
        implements AuthorizedCurrentChunkPatchAdapter.ExactRuntimeStateResolver {
    /**
     * Ids never offered as replaceable sources, even when every evidence fact passes; the generic
     * path, the dry obstacle path and the dry under-bridge check each consult it.
     */
    private static final Set<String> NON_REPLACEABLE_SOURCE_IDS = Set.of(
            "minecraft:bedrock", "minecraft:barrier", "minecraft:reinforced_deepslate",
            "minecraft:end_portal_frame", "minecraft:structure_block", "minecraft:jigsaw",
            "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block");

    /**
     * Vegetation ids accepted by replaceableDryVegetation and harmlessRetainedDryVegetation; the
     * id must match exactly and the observed state must carry no properties.
     */
    private static final Set<String> SINGLE_BLOCK_DRY_VEGETATION = Set.of(
            "minecraft:short_grass", "minecraft:fern", "minecraft:dead_bush", "minecraft:bush",
            "minecraft:dandelion", "minecraft:poppy", "minecraft:blue_orchid",
            "minecraft:allium", "minecraft:azure_bluet", "minecraft:red_tulip",
            "minecraft:orange_tulip", "minecraft:white_tulip", "minecraft:pink_tulip",
            "minecraft:oxeye_daisy", "minecraft:cornflower", "minecraft:lily_of_the_valley",
            "minecraft:brown_mushroom", "minecraft:red_mushroom");

    /**
     * The same ids passed through Catalog211Remap.blockId, so an id in either the listed or the
     * remapped spelling counts as single-block vegetation.
     */
    private static final Set<String> SINGLE_BLOCK_DRY_VEGETATION_1201 =
            SINGLE_BLOCK_DRY_VEGETATION.stream().map(Catalog211Remap::blockId).collect(Collectors.toUnmodifiableSet());

    private static boolean singleBlockDryVegetation(String blockId) {
        return SINGLE_BLOCK_DRY_VEGETATION.contains(blockId)
                || SINGLE_BLOCK_DRY_VEGETATION_1201.contains(blockId);
    }

    // Vanilla water plants that have no collision shape.
    private static final Set<String> NON_COLLIDING_VANILLA_WATER_PLANTS = Set.of(
            "minecraft:seagrass", "minecraft:tall_seagrass", "minecraft:kelp",
            "minecraft:kelp_plant");

    /**
     * Ids that harmlessDryNoncollidingVanillaUnderBridge refuses in addition to
     * NON_REPLACEABLE_SOURCE_IDS, even when their shape checks would pass.
     */
    private static final Set<String> UNSAFE_UNWRITTEN_UNDERDECK_IDS = Set.of(
            "minecraft:end_portal", "minecraft:nether_portal", "minecraft:structure_void");

    /**
     * Evidence scope that requireScope re-checks on every call; dimension and chunk are copied
     * from it once, in the constructor.
     */
    private final ScopedVerifiedNativeChunkEvidence evidence;
    private final String dimension;
    private final ChunkKey chunk;
    /**
     * Observation per cell address; the constructor guarantees that this key set equals the key
     * sets of purposesByAddress and protectionCells.
     */
    private final Map<Address, PhysicalEvidenceObservation> observations;
    /**
     * Gate result that is tested with issuedFor again at each sourceCandidate call, not only at
     * construction.
     */
    private final CurrentChunkOwnershipEvidenceGate.Result ownership;
    private final PreparedChunkWorkPackage work;
    private final AuthorizedChunkWork authorization;
    private final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> protectionCells;
    private final Map<Address, List<PhysicalEvidencePurpose>> purposesByAddress;
    /**
     * Positions bound by the helper write classes, from the work package or, for footpaths, from
     * the authorization; membership in them gates the specialised matchers in sourceCandidate.
     */
    private final Set<BlockPos> constructionFoundationWrites;
    private final Set<BlockPos> constructionPropWrites;
    private final Set<BlockPos> roadSubgradeSupportWrites;
    private final Set<BlockPos> rootyFootpathWrites;
    /**
     * Tall fern source states computed once in the constructor and keyed by write position;
     * sourceCandidate returns the stored state directly when its purpose rules allow.
     */
    private final Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> boundTallFernSources;

    /**
     * Validates in order: non-null inputs, an active scope, evidence issued for the reopened
     * demand, and an ownership result issued for this evidence, work and authorization and
     * productively issued. Each failure throws with a fixed code, so no partly built resolver is
     * returned.
     */
    NativeEvidenceExactRuntimeStateResolver(
            ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorization,
            ReopenedNativeCurrentChunkDemand reopenedDemand) {
        this.evidence = Objects.requireNonNull(evidence, "evidence");
        this.ownership = Objects.requireNonNull(ownership, "ownership");
        this.work = Objects.requireNonNull(work, "work");
        this.authorization = Objects.requireNonNull(authorization, "authorization");
        // Runs before any evidence accessor is read, so an inactive scope fails with
        // IllegalStateException rather than with an argument error.
        requireScope();
        Objects.requireNonNull(reopenedDemand, "reopenedDemand");
        if (!evidence.issuedFor(reopenedDemand)) {
            throw new IllegalArgumentException("MISBOUND_NATIVE_PURPOSE_DEMAND");
        }
        if (!ownership.issuedFor(evidence, work, authorization) || !ownership.productivelyIssued()) {
            throw new IllegalArgumentException("UNAUTHENTICATED_NATIVE_PROTECTION_EVIDENCE");
        }
        this.dimension = evidence.dimension();
        this.chunk = evidence.chunk();
        List<PhysicalEvidenceObservation> source = evidence.observations();
        int expectedCount = evidence.cellCount();
        // The evidence must describe between 1 and 4096 cells and list exactly that many
        // observations; for example, cellCount 3 with 4 observations fails here before any address
        // is examined.
        if (expectedCount < 1 || expectedCount > 4096 || source.size() != expectedCount) {
            throw new IllegalArgumentException("INVALID_NATIVE_SOURCE_EVIDENCE_COUNT");
        }
        Map<Address, PhysicalEvidenceObservation> observed = new HashMap<>(expectedCount);
        for (PhysicalEvidenceObservation observation : source) {
            // One condition rejects a null entry, a cell from another dimension or chunk, and a
            // second observation at an address already taken. putIfAbsent inserts only new
            // addresses, so a duplicate at (5, 64, 7) returns the first observation and throws.
            if (observation == null || !dimension.equals(observation.dimension())
                    || !chunk.equals(observation.chunk())
                    || observed.putIfAbsent(new Address(
                            observation.x(), observation.y(), observation.z()), observation) != null) {
                throw new IllegalArgumentException("AMBIGUOUS_NATIVE_SOURCE_EVIDENCE");
            }
        }
        // Confirms that the map holds one entry per expected cell.
        if (observed.size() != expectedCount) throw new IllegalArgumentException("INCOMPLETE_NATIVE_SOURCE_EVIDENCE");
        // Map.copyOf keeps the lookup unmodifiable for the resolver's lifetime.
        this.observations = Map.copyOf(observed);
        Map<Address, List<PhysicalEvidencePurpose>> purposes = new HashMap<>(expectedCount);
        // Purposes from the reopened demand are indexed the same way, again refusing duplicate
        // addresses.
        for (CompleteNativeEvidenceDemand.Cell cell : reopenedDemand.cells()) {
            if (purposes.putIfAbsent(new Address(cell.x(), cell.y(), cell.z()), cell.purposes()) != null) {
                throw new IllegalArgumentException("AMBIGUOUS_NATIVE_PURPOSE_DEMAND");
            }
        }
        // Demand and evidence must name the same addresses, so every observed cell has a purpose
        // list and no demanded cell lacks an observation.
        if (!purposes.keySet().equals(observed.keySet())) {
            throw new IllegalArgumentException("INCOMPLETE_NATIVE_PURPOSE_DEMAND");
        }
        this.purposesByAddress = Map.copyOf(purposes);
        // The helpers derive their bound sets from the work package, or from the authorization for
        // the footpath; constructionPropWrites is built before the tall fern step because that
        // step takes it as input.
        this.constructionFoundationWrites = NativeConstructionVegetationWrite.boundFoundationWrites(work);
        this.constructionPropWrites = NativeConstructionVegetationWrite.boundPropWrites(work);
        this.roadSubgradeSupportWrites = NativeRoadSubgradeFallingWrite.boundSupportWrites(work);
        this.rootyFootpathWrites = NativeRootyGravelFootpathWrite.boundPositions(authorization);
        // A BlockPos-keyed copy of the purposes for NativeBoundTallFernWrite; a plain put is
        // enough because duplicate addresses were already rejected above.
        Map<BlockPos, List<PhysicalEvidencePurpose>> boundPurposes = new HashMap<>(expectedCount);
        for (CompleteNativeEvidenceDemand.Cell cell : reopenedDemand.cells()) {
            boundPurposes.put(new BlockPos(cell.x(), cell.y(), cell.z()), cell.purposes());
        }
        this.boundTallFernSources = NativeBoundTallFernWrite.boundSources(
                work.slice().writes(), source, boundPurposes, constructionPropWrites);

        // Protection cells from the ownership gate must also be unique per address and must cover
        // exactly the observed addresses.
        Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> protection = new HashMap<>(ownership.cells().size());
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
            if (protection.putIfAbsent(new Address(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("AMBIGUOUS_NATIVE_PROTECTION_EVIDENCE");
            }
        }
        if (!protection.keySet().equals(observed.keySet())) {
            throw new IllegalArgumentException("MISBOUND_NATIVE_PROTECTION_EVIDENCE");
        }
        this.protectionCells = Map.copyOf(protection);
    }

    /**
     * Returns an empty list when no candidate passes, otherwise a single ExactState the write may
     * overwrite. A position inside the chunk that is absent from the evidence reaches
     * sourceCandidate with a null observation and also yields empty.
     */
    @Override
    public List<AuthorizedCurrentChunkPatchAdapter.ExactState> knownSource(PreparedBlockWrite write) {
        requireScope();
        Objects.requireNonNull(write, "write");
        // Only x and z are compared with the chunk; y is left to the evidence lookup.
        if (!chunk.equals(ChunkKey.containing(write.x(), write.z()))) return List.of();
        return sourceCandidate(write, observations.get(new Address(write.x(), write.y(), write.z())),
                protectionCells.get(new Address(write.x(), write.y(), write.z())))
                .map(List::of)
                .orElse(List.of());
    }

    /**
     * Builds a diagnostic string for a refused write and makes no decision. For example, it gives
     * missingOwner=true,missingObservation=false when only the protection cell is absent;
     * otherwise it gives the observed state, purposes, ownership values and every fact.
     */
    String sourceFailureDetail(PreparedBlockWrite write) {
        requireScope();
        Address address = new Address(write.x(), write.y(), write.z());
        CurrentChunkOwnershipEvidenceGate.Cell protection = protectionCells.get(address);
        PhysicalEvidenceObservation observation = observations.get(address);
        if (protection == null || observation == null) {
            return "missingOwner=" + (protection == null) + ",missingObservation=" + (observation == null);
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        return "state=" + observation.exactState().blockState()
                + ",purposes=" + purposesByAddress.getOrDefault(address, List.of())
                + ",city=" + protection.citiesOwnership()
                + ",protection=" + protection.protection()
                + ",foreign=" + protection.foreignOverlap()
                + ",substrate=" + facts.substrate()
                + ",collision=" + facts.collision()
                + ",fluid=" + facts.fluid()
                + ",blockEntity=" + facts.blockEntity()
                + ",factsProtection=" + facts.protection()
                + ",factsForeign=" + facts.foreignStructure();
    }

    /**
     * Refuses any material lacking registry, property or shape verification, then rebuilds its
     * exact state with lookupExact and keeps it only when safeReplacement accepts it.
     */
    @Override
    public List<AuthorizedCurrentChunkPatchAdapter.ExactState> replacement(ResolvedMaterial material) {
        requireScope();
        Objects.requireNonNull(material, "material");
        if (!material.registryVerified() || !material.propertiesVerified() || !material.shapeVerified()) {
            return List.of();
        }
        return lookupExact(material.blockId(), material.properties())
                .filter(state -> safeReplacement(material, state))
                .map(List::of)
                .orElse(List.of());
    }

    /**
     * Guard for every entry point: the scope must be active, authenticated as a native source and
     * revalidated at use time, checked afresh on each call rather than only at construction.
     */
    private void requireScope() {
        if (!evidence.active() || !evidence.nativeSourceAuthenticated()
                || !evidence.useTimeRevalidated()) {
            throw new IllegalStateException("NATIVE_SOURCE_SCOPE_NOT_ACTIVE");
        }
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> sourceCandidate(
            PhysicalEvidenceObservation observation) {
        return Optional.empty();
    }

    /**
     * Tries the specialised matchers in a fixed order, returns the first present result and
     * otherwise falls back to the generic check. Earlier matchers win when several could accept
     * the same cell, so reordering them changes which ExactState a write receives.
     */
    private Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> sourceCandidate(
            PreparedBlockWrite write,
            PhysicalEvidenceObservation observation,
            CurrentChunkOwnershipEvidenceGate.Cell protection) {
        if (observation == null) return Optional.empty();
        // Ownership is tested again here; a cell without protection evidence, or whose protection
        // cell lacks world-write authorization, yields no source.
        if (!ownership.issuedFor(evidence, work, authorization) || protection == null) {
            return Optional.empty();
        }
        if (!protection.worldWriteAuthorized()) return Optional.empty();
        List<PhysicalEvidencePurpose> purposes = purposesByAddress.getOrDefault(
                new Address(write.x(), write.y(), write.z()), List.of());
        // Subgrade support positions try the dry falling source first and then the water source,
        // but only for writes that NativeRoadSubgradeFallingWrite classifies as full-block
        // support.
        if (roadSubgradeSupportWrites.contains(new BlockPos(write.x(), write.y(), write.z()))
                && NativeRoadSubgradeFallingWrite.isFullBlockSupport(write)) {
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> fallingSource =
                    NativeRoadSubgradeFallingWrite.exactDrySource(observation, purposes);
            if (fallingSource.isPresent()) return fallingSource;
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> waterSource =
                    NativeRoadSubgradeWaterWrite.exactSource(observation, purposes);
            if (waterSource.isPresent()) return waterSource;
        }
        // The excavation and surface matchers run for every write; each one decides from the
        // write, observation and purposes whether it applies.
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> waterExcavation =
                NativeRoadExcavationWaterWrite.exactSource(write, observation, purposes);
        if (waterExcavation.isPresent()) return waterExcavation;
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> fallingExcavation =
                NativeRoadExcavationFallingWrite.exactSource(write, observation, purposes);
        if (fallingExcavation.isPresent()) return fallingExcavation;
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> fallingSurface =
                NativeRoadSurfaceFallingWrite.exactSource(write, observation, purposes);
        if (fallingSurface.isPresent()) return fallingSurface;
        // Footpath matching is limited to positions bound from the authorization.
        if (rootyFootpathWrites.contains(new BlockPos(write.x(), write.y(), write.z()))) {
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> fallingFootpath =
                    NativeRootyGravelFootpathWrite.exactSource(write, observation, purposes);
            if (fallingFootpath.isPresent()) return fallingFootpath;
        }
        // A foundation target needs all four conditions: bound position, SUPPORT phase,
        // BRIDGE_ABUTMENT role, and purposes demanded only for the foundation write. The tall fern
        // check and the generic fallback both reuse these flags.
        boolean foundationTarget = constructionFoundationWrites.contains(
                new BlockPos(write.x(), write.y(), write.z()))
                && write.phase() == WritePhase.SUPPORT
                && write.materialRole() == MaterialRole.BRIDGE_ABUTMENT
                && NativeConstructionVegetationWrite.demandedOnlyForFoundationWrite(purposes);
        boolean propTarget = constructionPropWrites.contains(
                new BlockPos(write.x(), write.y(), write.z()))
                && NativeConstructionVegetationWrite.demandedOnlyForPropWrite(purposes);
        // A precomputed tall fern source wins if its own purpose rule allows it, or if the
        // purposes are demanded only for an underdeck deck or bank write.
        AuthorizedCurrentChunkPatchAdapter.ExactState boundTallFern =
                boundTallFernSources.get(new BlockPos(write.x(), write.y(), write.z()));
        if (boundTallFern != null
                && (NativeBoundTallFernWrite.allowedAtWrite(
                        purposes, foundationTarget, propTarget)
                        || NativeBridgeUnderdeckDynamicTree.demandedOnlyForDeckWrite(write, purposes)
                        || NativeBridgeUnderdeckDynamicTree.demandedOnlyForBankWrite(write, purposes))) {
            return Optional.of(boundTallFern);
        }
        // The deck matcher for dynamic trees, then the bank matcher, both run before the generic
        // path.
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> dynamicTreeDeckSource =
                NativeBridgeUnderdeckDynamicTree.exactDeckSource(
                        write, observation, purposes);
        if (dynamicTreeDeckSource.isPresent()) return dynamicTreeDeckSource;
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> dynamicTreeBankSource =
                NativeBridgeUnderdeckDynamicTree.exactBankSource(
                        write, observation, purposes);
        if (dynamicTreeBankSource.isPresent()) return dynamicTreeBankSource;
        return exactStateCandidateAfterAuthority(
                observation, purposes, foundationTarget, propTarget);
    }

    /**
     * Overload for callers with no construction target; it is the same as passing false for both
     * target flags.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactStateCandidateAfterAuthority(
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes) {
        return exactStateCandidateAfterAuthority(observation, purposes, false);
    }

    /**
     * Overload carrying only the foundation flag; propTarget is treated as false.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactStateCandidateAfterAuthority(
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes,
            boolean foundationTarget) {
        return exactStateCandidateAfterAuthority(
                observation, purposes, foundationTarget, false);
    }

    /**
     * Generic decision. For cells demanded to write state, it first tries the vegetation and tree
     * replacements and, for pure write cells, stumps, obstacles and dripstone. Failing those, it
     * applies strict fact checks and rebuilds the observed state, accepting it only when the
     * registry shape agrees with the recorded collision and substrate. A null observation or null
     * purposes gives empty.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactStateCandidateAfterAuthority(
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes,
            boolean foundationTarget,
            boolean propTarget) {
        if (observation == null || purposes == null) return Optional.empty();
        // writeOnly holds when WRITE_STATE is present and every purpose is WRITE_STATE or
        // WRITE_PROTECTION. For example, [WRITE_STATE, WRITE_PROTECTION] gives true, [WRITE_STATE,
        // PIER_COLUMN] gives false, and an empty collection gives false.
        boolean writeOnly = !purposes.isEmpty()
                && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && purposes.stream().allMatch(purpose -> purpose == PhysicalEvidencePurpose.WRITE_STATE
                        || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION);
        // The obstacle branch opens for write-only cells, or for construction targets whose
        // purposes are demanded only for that foundation or prop write; WRITE_STATE must be
        // present in every case.
        if (!purposes.isEmpty() && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && (writeOnly
                        || (foundationTarget && NativeConstructionVegetationWrite
                                .demandedOnlyForFoundationWrite(purposes))
                        || (propTarget && NativeConstructionVegetationWrite
                                .demandedOnlyForPropWrite(purposes)))) {
            // The dry falling foundation matcher is tried only for foundation targets, and before
            // any other obstacle matcher.
            if (foundationTarget) {
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> flower =
                        NativeConstructionVegetationWrite.exactDryFallingFoundation(
                                observation, purposes);
                if (flower.isPresent()) return flower;
            }
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> vegetation =
                    replaceableDryVegetation(observation);
            if (vegetation.isPresent()) return vegetation;
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> tree = replaceableDynamicTreeCell(observation);
            if (tree.isPresent()) return tree;
            // Stumps, dry obstacles and dripstone are accepted only for write-only cells, not for
            // construction targets that entered through the demanded-only rule.
            if (writeOnly) {
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> stump =
                        replaceableDtcBiomeNaturalStump(observation);
                if (stump.isPresent()) return stump;
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> rock =
                        replaceableDryVanillaObstacleAtOrdinaryWrite(observation);
                if (rock.isPresent()) return rock;
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> dripstone =
                        replaceableDryPointedDripstone(observation);
                if (dripstone.isPresent()) return dripstone;
            }
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        // Water with no collision whose block state and fluid state both carry a water id, under a
        // pier column or bridge underdeck purpose; this is the only case in which a cell with
        // fluid can pass the checks below.
        boolean aquaticPlantUnderwater = (purposes.contains(PhysicalEvidencePurpose.PIER_COLUMN)
                || purposes.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK))
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                && canonicalStateHasId(observation.exactState().blockState(), "minecraft:water")
                && (canonicalStateHasId(observation.exactState().fluidState(), "minecraft:water")
                        || canonicalStateHasId(observation.exactState().fluidState(), "minecraft:flowing_water"));
        // A full-cube falling substrate under a pier column; this is the only case in which a
        // FALLING substrate or a falling block is let through.
        boolean pierExistingFallingPlug = purposes.contains(PhysicalEvidencePurpose.PIER_COLUMN)
                && facts.substrate() == PhysicalEvidenceCellFacts.Substrate.FALLING
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE;
        // Underdeck cells with a solid or bearing substrate and partial collision; this is the
        // only case in which PARTIAL collision passes.
        boolean underdeckPartialCollision = purposes.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK)
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID
                        || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING)
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.PARTIAL;
        // Because && binds tighter than ||, the fluid clause rejects a non-empty fluid state or
        // any fluid fact only when neither aquaticPlantUnderwater nor pierExistingFallingPlug
        // holds. Block entities, protection and foreign structures each reject on their own. So
        // does a substrate other than AIR, SOLID or BEARING unless it is a pier plug, and
        // collision other than NONE or FULL_CUBE unless it is underdeck partial.
        if (!aquaticPlantUnderwater && !pierExistingFallingPlug
                && (!"minecraft:empty".equals(observation.exactState().fluidState())
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE)
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.AIR
                        && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                        && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.BEARING
                        && !pierExistingFallingPlug
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                        && facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                        && !underdeckPartialCollision) return Optional.empty();
        // Only ids in the minecraft namespace or road surface ids, and not in
        // NON_REPLACEABLE_SOURCE_IDS, are rebuilt.
        Optional<ParsedState> parsed = parseCanonical(observation.exactState().blockState());
        if (parsed.isEmpty() || !replaceableSourceNamespace(parsed.orElseThrow().id())
                || NON_REPLACEABLE_SOURCE_IDS.contains(parsed.orElseThrow().id())) return Optional.empty();
        // The rebuilt state is checked against the recorded facts. States flagged by m_155947_ are
        // always refused, and falling blocks are refused unless this is a pier plug. Underwater
        // cells need a water or flowing water fluid and an empty m_60812_ shape, and pier plugs
        // need a falling block that passes m_60838_.
        return lookupExact(parsed.orElseThrow().id(), parsed.orElseThrow().properties())
                .filter(state -> {
                    try {
                        BlockState block = state.state();
                        if (block.m_155947_() || block.m_60734_() instanceof net.minecraft.world.level.block.FallingBlock
                                && !pierExistingFallingPlug) return false;
                        if (aquaticPlantUnderwater) {
                            net.minecraft.resources.ResourceLocation fluid =
                                    net.minecraft.core.registries.BuiltInRegistries.f_257020_.m_7981_(
                                            block.m_60819_().m_76152_());
                            return !block.m_60819_().m_76178_() && fluid != null
                                    && (fluid.toString().equals("minecraft:water")
                                            || fluid.toString().equals("minecraft:flowing_water"))
                                    && block.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                            net.minecraft.core.BlockPos.f_121853_).m_83281_();
                        }
                        if (pierExistingFallingPlug) {
                            return block.m_60734_() instanceof net.minecraft.world.level.block.FallingBlock
                                    && block.m_60819_().m_76178_()
                                    && block.m_60838_(
                                            net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                            net.minecraft.core.BlockPos.f_121853_);
                        }
                        // Ordinary cells need m_60819_().m_76178_() to hold and m_49967_ to be
                        // false. The air flag must then agree with the AIR substrate, so an air
                        // state on a SOLID cell, or a non-air state on an AIR cell, is refused.
                        if (!block.m_60819_().m_76178_() || block.m_60734_().m_49967_()) return false;
                        boolean air = block.m_60795_();
                        if (air != (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR)) {
                            return false;
                        }
                        if (air) {
                            return facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                                    && block.m_60812_(net.minecraft.world.level.EmptyBlockGetter
                                            .INSTANCE, net.minecraft.core.BlockPos.f_121853_).m_83281_();
                        }
                        // Underdeck partial cells need a non-empty shape that fails m_60838_, so
                        // the state neither vanishes nor counts as a full cube.
                        if (underdeckPartialCollision) {
                            return !block.m_60812_(
                                            net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                            net.minecraft.core.BlockPos.f_121853_)
                                    .m_83281_()
                                    && !block.m_60838_(
                                            net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                            net.minecraft.core.BlockPos.f_121853_);
                        }
                        // Every remaining case must be recorded as FULL_CUBE and must pass
                        // m_60838_.
                        return facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                                && block.m_60838_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                        net.minecraft.core.BlockPos.f_121853_);
                    } catch (RuntimeException e) {
                        // Any runtime failure from the game API refuses the candidate instead of
                        // propagating to the caller.
                        return false;
                    }
                });
    }

    /**
     * Accepts a dry block with no or partial collision on an UNSUITABLE, SOLID or BEARING cell. An
     * accepted namespace is not enough: the block class must also sit in
     * net.minecraft.world.level.block. NONE collision needs an empty m_60812_ shape; PARTIAL needs
     * a non-empty one that fails m_60838_.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> replaceableDryVanillaObstacleAtOrdinaryWrite(
            PhysicalEvidenceObservation observation) {
        if (observation == null) return Optional.empty();
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                        && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                        && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.BEARING
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                        && facts.collision() != PhysicalEvidenceCellFacts.Collision.PARTIAL) {
            return Optional.empty();
        }
        ParsedState parsed = parseCanonical(observation.exactState().blockState()).orElse(null);
        if (parsed == null || !replaceableSourceNamespace(parsed.id())
                || NON_REPLACEABLE_SOURCE_IDS.contains(parsed.id())) return Optional.empty();
        return lookupExact(parsed.id(), parsed.properties()).filter(state -> {
            try {
                BlockState block = state.state();
                return !block.m_60795_()
                        && !block.m_155947_()
                        && block.m_60734_().getClass().getName()
                                .startsWith("net.minecraft.world.level.block.")
                        && !(block.m_60734_() instanceof net.minecraft.world.level.block.FallingBlock)
                        && !block.m_60734_().m_49967_()
                        && block.m_60819_().m_76178_()
                        && (facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                                ? block.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                        net.minecraft.core.BlockPos.f_121853_).m_83281_()
                                : !block.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                        net.minecraft.core.BlockPos.f_121853_).m_83281_()
                                        && !block.m_60838_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                                net.minecraft.core.BlockPos.f_121853_));
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    /**
     * Accepts only minecraft:pointed_dripstone with waterlogged=false, on a cell whose facts are
     * completely known, UNSUITABLE, with DYNAMIC collision and no fluid; the rebuilt block must be
     * the very instance Blocks.f_152588_.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> replaceableDryPointedDripstone(
            PhysicalEvidenceObservation observation) {
        if (observation == null) return Optional.empty();
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (!facts.completelyKnown()
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.DYNAMIC
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState()))
            return Optional.empty();
        ParsedState parsed = parseCanonical(observation.exactState().blockState()).orElse(null);
        if (parsed == null || !parsed.id().equals("minecraft:pointed_dripstone")
                || !"false".equals(parsed.properties().get("waterlogged")))
            return Optional.empty();
        return lookupExact(parsed.id(), parsed.properties()).filter(state -> {
            try {
                BlockState block = state.state();
                return block.m_60734_() == Blocks.f_152588_
                        && !block.m_60795_()
                        && !block.m_155947_()
                        && block.m_60819_().m_76178_();
            } catch (RuntimeException e) { return false; }
        });
    }

    /**
     * Single-block vegetation: UNSUITABLE substrate, no collision and no fluid, and an id from the
     * vegetation sets with no properties at all, so a listed id that carries any property is
     * refused before lookup.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> replaceableDryVegetation(
            PhysicalEvidenceObservation observation) {
        if (observation == null) return Optional.empty();
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState()))
            return Optional.empty();
        Optional<ParsedState> parsed = parseCanonical(observation.exactState().blockState());
        if (parsed.isEmpty() || !singleBlockDryVegetation(parsed.orElseThrow().id())
                || !parsed.orElseThrow().properties().isEmpty()) return Optional.empty();
        return lookupExact(parsed.orElseThrow().id(), Map.of()).filter(state -> {
            try {
                return harmlessRetainedDryVegetation(state.state(),
                        net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        net.minecraft.core.BlockPos.f_121853_);
            } catch (RuntimeException e) { return false; }
        });
    }

    /**
     * Checks a live or rebuilt state. Its registry key must be a listed vegetation id, m_61147_
     * must be empty, and m_60795_, m_155947_ and m_49967_ must be false. m_60819_().m_76178_()
     * must hold, the state must satisfy m_247087_ or be one of two specific Blocks constants, and
     * its m_60812_ shape at the given position must be empty. Null arguments and runtime failures
     * give false.
     */
    static boolean harmlessRetainedDryVegetation(
            BlockState block,
            net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos position) {
        if (block == null || level == null || position == null) return false;
        try {
            return singleBlockDryVegetation(
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_
                            .m_7981_(block.m_60734_()).toString())
                    && block.m_61147_().isEmpty()
                    && !block.m_60795_()
                    && !block.m_155947_()
                    && !block.m_60734_().m_49967_()
                    && block.m_60819_().m_76178_()
                    && (block.m_247087_()
                            || block.m_60713_(Blocks.f_50072_)
                            || block.m_60713_(Blocks.f_50073_))
                    && block.m_60812_(level, position).m_83281_();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True for the ids in NON_COLLIDING_VANILLA_WATER_PLANTS in still or flowing water with no
     * collision. Unlike the dry checks, the rebuilt state must fail m_76178_ and report water or
     * flowing water from the fluid registry.
     */
    static boolean harmlessAquaticFloraUnderBridge(PhysicalEvidenceObservation observation) {
        if (observation == null) return false;
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.WATER
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !canonicalStateHasId(observation.exactState().fluidState(), "minecraft:water")
                        && !canonicalStateHasId(observation.exactState().fluidState(), "minecraft:flowing_water"))
            return false;
        ParsedState parsed = parseCanonical(observation.exactState().blockState()).orElse(null);
        if (parsed == null || !NON_COLLIDING_VANILLA_WATER_PLANTS.contains(parsed.id())) return false;
        return lookupExact(parsed.id(), parsed.properties()).filter(state -> {
            try {
                BlockState block = state.state();
                if (block.m_60795_() || block.m_155947_() || block.m_60734_().m_49967_()
                        || block.m_60819_().m_76178_()
                        || !block.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                net.minecraft.core.BlockPos.f_121853_).m_83281_()) {
                    return false;
                }
                net.minecraft.resources.ResourceLocation fluid =
                        net.minecraft.core.registries.BuiltInRegistries.f_257020_
                                .m_7981_(block.m_60819_().m_76152_());
                return fluid != null && (fluid.toString().equals("minecraft:water")
                        || fluid.toString().equals("minecraft:flowing_water"));
            } catch (RuntimeException e) { return false; }
        }).isPresent();
    }

    /**
     * True for dry, propertyless, non-colliding states whose class is in the vanilla block package
     * and whose id is in neither exclusion set; only presence matters, so the rebuilt state itself
     * is discarded.
     */
    static boolean harmlessDryNoncollidingVanillaUnderBridge(
            PhysicalEvidenceObservation observation) {
        if (observation == null) return false;
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) {
            return false;
        }
        ParsedState parsed = parseCanonical(observation.exactState().blockState()).orElse(null);
        if (parsed == null || !replaceableSourceNamespace(parsed.id())
                || !parsed.properties().isEmpty()
                || NON_REPLACEABLE_SOURCE_IDS.contains(parsed.id())
                || UNSAFE_UNWRITTEN_UNDERDECK_IDS.contains(parsed.id())) {
            return false;
        }
        return lookupExact(parsed.id(), parsed.properties()).filter(state -> {
            try {
                BlockState block = state.state();
                return !block.m_60795_()
                        && block.m_60734_().getClass().getName()
                                .startsWith("net.minecraft.world.level.block.")
                        && !block.m_155947_()
                        && !block.m_60734_().m_49967_()
                        && block.m_60819_().m_76178_()
                        && block.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                net.minecraft.core.BlockPos.f_121853_).m_83281_();
            } catch (RuntimeException e) {
                return false;
            }
        }).isPresent();
    }

    /**
     * Accepts only the four listed stump ids with exactly natural=true; for example,
     * b7_biomes:pine_stump[natural=true] passes, while natural=false or any extra property is
     * refused. The block class must be exactly de.quavero.dtc.biomes.block.DtcStumpBlock and the
     * state must pass m_60838_.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> replaceableDtcBiomeNaturalStump(
            PhysicalEvidenceObservation observation) {
        if (observation == null) return Optional.empty();
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState()))
            return Optional.empty();
        ParsedState parsed = parseCanonical(observation.exactState().blockState()).orElse(null);
        if (parsed == null
                || !Set.of("b7_biomes:pine_stump", "b7_biomes:burnt_stump",
                        "b7_biomes:snow_stump", "b7_biomes:wasteland_stump")
                        .contains(parsed.id())
                || !parsed.properties().equals(Map.of("natural", "true")))
            return Optional.empty();
        return lookupExact(parsed.id(), parsed.properties()).filter(state -> {
            try {
                BlockState block = state.state();
                return block.m_60734_().getClass().getName()
                        .equals("de.quavero.dtc.biomes.block.DtcStumpBlock")
                        && !block.m_155947_()
                        && block.m_60819_().m_76178_()
                        && block.m_60838_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                net.minecraft.core.BlockPos.f_121853_);
            } catch (RuntimeException e) { return false; }
        });
    }

    /**
     * Accepts branch, leaves or rooty soil cells without fluid whose id passes dynamicTreeSourceId
     * and whose block class sits in the matching package. Each kind allows its own facts: rooty
     * soil needs SOLID or BEARING with FULL_CUBE, branches need PARTIAL, FULL_CUBE or DYNAMIC
     * collision, and leaves also accept NONE.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> replaceableDynamicTreeCell(
            PhysicalEvidenceObservation observation) {
        if (observation == null) return Optional.empty();
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) return Optional.empty();
        ParsedState parsed = parseCanonical(observation.exactState().blockState()).orElse(null);
        if (parsed == null || !dynamicTreeSourceId(parsed.id())) return Optional.empty();
        return lookupExact(parsed.id(), parsed.properties()).filter(state -> {
            try {
                BlockState block = state.state();
                String className = block.m_60734_().getClass().getName();
                boolean branch = parsed.id().endsWith("_branch")
                        && className.startsWith("com.dtteam.dynamictrees.block.branch.")
                        && (facts.collision() == PhysicalEvidenceCellFacts.Collision.PARTIAL
                                || facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                                || facts.collision() == PhysicalEvidenceCellFacts.Collision.DYNAMIC)
                        && (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID);
                boolean leaves = parsed.id().endsWith("_leaves")
                        && className.startsWith("com.dtteam.dynamictrees.block.leaves.")
                        && (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID)
                        && (facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                                || facts.collision() == PhysicalEvidenceCellFacts.Collision.PARTIAL
                                || facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                                || facts.collision() == PhysicalEvidenceCellFacts.Collision.DYNAMIC);
                boolean rooty = parsed.id().startsWith("dynamictrees:rooty_")
                        && className.startsWith("com.dtteam.dynamictrees.block.soil.")
                        && (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID
                                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING)
                        && facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE;
                return (branch || leaves || rooty) && !block.m_155947_()
                        && block.m_60819_().m_76178_();
            } catch (RuntimeException e) { return false; }
        });
    }

    /**
     * For example, dynamictrees:oak_branch and dynamictrees:rooty_dirt pass, while
     * dynamictrees:sapling fails; ids over 128 characters or outside the dynamictrees namespace
     * are refused.
     */
    static boolean dynamicTreeSourceId(String id) {
        return id != null && id.startsWith("dynamictrees:") && id.length() <= 128
                && (id.endsWith("_branch") || id.endsWith("_leaves")
                        || id.startsWith("dynamictrees:rooty_"));
    }

    /**
     * Matches a canonical state by id: minecraft:water and minecraft:water[level=0] match
     * minecraft:water, but minecraft:water_cauldron does not, because the id must be followed by
     * the end of the string or a bracket.
     */
    private static boolean canonicalStateHasId(String state, String id) {
        return state.equals(id) || state.startsWith(id + "[");
    }

    /**
     * Rebuilds an ExactState by taking the block's default state and applying each requested
     * property, then refuses unless the resulting full property map equals the request. Bad input
     * sizes, unknown or non-canonical ids, unknown properties or values, and any runtime failure
     * all give empty.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> lookupExact(
            String blockId, Map<String, String> properties) {
        if (blockId == null || blockId.length() > 256 || properties == null
                || properties.size() > 32) return Optional.empty();
        try {
            ResourceLocation id = ResourceLocation.m_135820_(blockId);
            // The parsed id must print back to exactly blockId, so only the canonical spelling is
            // accepted.
            if (id == null || !blockId.equals(id.toString())) return Optional.empty();
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            // The registry's key for the returned block must equal the requested id.
            if (block == null || !id.equals(BuiltInRegistries.f_256975_.m_7981_(block))) return Optional.empty();
            StateDefinition<Block, BlockState> definition = block.m_49965_();
            BlockState state = block.m_49966_();
            // The request must name as many properties as the block defines, so a partial map that
            // omits any property is refused here.
            if (definition == null || state == null || state.m_60734_() != block
                    || definition.m_61092_().size() != properties.size()) return Optional.empty();
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                // Names may contain only lowercase letters, digits and underscores, and values may
                // also contain dots and hyphens, before either reaches the property parser.
                if (name == null || value == null || name.length() > 64 || value.length() > 128
                        || !name.matches("[a-z0-9_]+") || !value.matches("[a-z0-9_.-]+")) return Optional.empty();
                Property<?> property = definition.m_61081_(name);
                state = apply(state, property, value);
                if (state == null) return Optional.empty();
            }
            // The resulting state must carry exactly the requested property values.
            TreeMap<String, String> canonical = new TreeMap<>();
            // Reads every property value of the final state back into a sorted map; a repeated
            // name, or more than 32 entries, refuses. Map equality ignores ordering, so the
            // TreeMap equals any map with the same pairs.
            for (Property.Value<?> exact : Port211.values(state)) {
                if (canonical.size() >= 32 || canonical.put(exact.f_61712_().m_61708_(), Port211.valueName(exact)) != null) {
                    return Optional.empty();
                }
            }
            if (!canonical.equals(properties)) return Optional.empty();
            // The returned ExactState carries the sorted map read back from the state rather than
            // the caller's map.
            return Optional.of(new AuthorizedCurrentChunkPatchAdapter.ExactState(blockId, canonical, state));
        } catch (RuntimeException reject) {
            return Optional.empty();
        }
    }

    /**
     * Parses value with the property's own parser and sets it on state; an unknown property or an
     * unparseable value gives null, which lookupExact treats as a refusal.
     */
    private static <T extends Comparable<T>> BlockState apply(
            BlockState state, Property<T> property, String value) {
        if (property == null) return null;
        return property.m_6215_(value).map(parsed -> state.m_61124_(property, parsed)).orElse(null);
    }

    /**
     * Final gate for a replacement: the state must match the material's id and properties exactly.
     * Construction roles defer entirely to ConstructionEndRuntimeShape. Other roles refuse states
     * flagged by m_155947_, failing m_76178_, falling, or m_49967_ blocks, and are then checked by
     * role and variant.
     */
    static boolean safeReplacement(
            ResolvedMaterial material, AuthorizedCurrentChunkPatchAdapter.ExactState state) {
        if (material == null || state == null
                || !material.blockId().equals(state.blockId())
                || !material.properties().equals(state.properties())) {
            return false;
        }
        net.minecraft.world.level.block.state.BlockState block = state.state();
        try {
            if (ConstructionEndAssetPalette.isConstructionRole(material.role())) {
                return ConstructionEndRuntimeShape.matches(
                        material.materialSlot(), state.blockId(), state.properties(), block);
            }
            if (block.m_155947_()
                    || !block.m_60819_().m_76178_()
                    || block.m_60734_() instanceof net.minecraft.world.level.block.FallingBlock
                    || block.m_60734_().m_49967_()) {
                return false;
            }
            // EXCAVATED_AIR accepts only propertyless minecraft:air whose shape is empty.
            if (material.role() == MaterialRole.EXCAVATED_AIR) {
                return state.blockId().equals("minecraft:air") && state.properties().isEmpty()
                        && block.m_60795_()
                        && block.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        net.minecraft.core.BlockPos.f_121853_).m_83281_();
            }
            // Every other role refuses air.
            if (block.m_60795_()) return false;
            // FULL_BLOCK needs m_60838_; every other variant is refused except BOTTOM_SLAB.
            if (material.variant() == MaterialVariant.FULL_BLOCK) {
                return block.m_60838_(
                        net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        net.minecraft.core.BlockPos.f_121853_);
            }
            // BOTTOM_SLAB needs a SlabBlock and material properties type=bottom and
            // waterlogged=false.
            if (material.variant() != MaterialVariant.BOTTOM_SLAB
                    || !(block.m_60734_() instanceof net.minecraft.world.level.block.SlabBlock)
                    || !"bottom".equals(material.properties().get("type"))
                    || !"false".equals(material.properties().get("waterlogged"))) {
                return false;
            }
            List<net.minecraft.world.phys.AABB> boxes = block.m_60812_(
                    net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                    net.minecraft.core.BlockPos.f_121853_).m_83299_();
            // Exactly one collision box is allowed, and its six AABB fields must read 0, 0, 0, 1,
            // 0.5 and 1 in the order compared; two boxes, or any other bound, refuses.
            if (boxes.size() != 1) return false;
            net.minecraft.world.phys.AABB only = boxes.get(0);
            return only.f_82288_ == 0.0D && only.f_82289_ == 0.0D && only.f_82290_ == 0.0D
                    && only.f_82291_ == 1.0D && only.f_82292_ == 0.5D && only.f_82293_ == 1.0D;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Accepts ids in the minecraft namespace plus any id that RoadSurfaceBlocks recognises as a
     * surface block; null is refused.
     */
    static boolean replaceableSourceNamespace(String blockId) {
        return blockId != null
                && (blockId.startsWith("minecraft:") || RoadSurfaceBlocks.isSurfaceBlockId(blockId));
    }

    /**
     * Splits a canonical state into an id and sorted properties. For example,
     * minecraft:stone_slab[type=bottom,waterlogged=false] gives id minecraft:stone_slab with two
     * properties, and a string without a bracket is all id. Input over 2048 characters is refused.
     */
    private static Optional<ParsedState> parseCanonical(String canonicalState) {
        if (canonicalState == null || canonicalState.length() > 2_048) return Optional.empty();
        int start = canonicalState.indexOf('[');
        if (start < 0) return Optional.of(new ParsedState(canonicalState, Map.of()));
        // Refuses a missing closing bracket, an empty id such as [a=b], and an empty list such as
        // minecraft:stone[], where the opening bracket sits two characters from the end.
        if (!canonicalState.endsWith("]") || start == 0 || start == canonicalState.length() - 2) {
            return Optional.empty();
        }
        TreeMap<String, String> properties = new TreeMap<>();
        // Splitting with limit -1 keeps trailing empty entries, so x[a=b,] yields an empty entry
        // that fails the equals test below; more than 32 entries refuses.
        String[] entries = canonicalState.substring(start + 1, canonicalState.length() - 1).split(",", -1);
        if (entries.length > 32) return Optional.empty();
        for (String entry : entries) {
            int equals = entry.indexOf('=');
            // Each entry needs exactly one equals sign, with a non-empty name and value, and a
            // repeated name refuses; a=b=c and =b both fail.
            if (equals <= 0 || equals == entry.length() - 1 || entry.indexOf('=', equals + 1) >= 0
                    || properties.putIfAbsent(entry.substring(0, equals), entry.substring(equals + 1)) != null) {
                return Optional.empty();
            }
        }
        return Optional.of(new ParsedState(canonicalState.substring(0, start), properties));
    }

    /**
     * Parsed id with its property map, which is an empty Map.of or a sorted TreeMap.
     */
    private record ParsedState(String id, Map<String, String> properties) {}

    /**
     * Key for the per-cell maps; record equality compares all three coordinates.
     */
    private record Address(int x, int y, int z) {}
}
