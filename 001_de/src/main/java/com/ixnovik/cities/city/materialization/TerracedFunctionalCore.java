/*
 * Checks that the block writes compiled into a TerracedFunctionalBlockPlan agree with each other
 * and with the slice, for one box of cells (the core) inside a bounded slice. resolve gathers
 * every write strictly inside the slice from the plan's chunk columns. It has
 * SupplementalBlockStateContract resolve neighbour shapes over them, checks the footprints for
 * overlap across the slice, then verifies each core write by its kind and returns a Result.
 * verifyOwnerHalo runs the same per-kind checks against a slice that is already final, without
 * resolving anything. Both charge a per-call Work budget and throw on the first failed check.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Resolves and verifies the compiled block actions of one strict core inside
 * a bounded slice that carries a complete one-cell halo.
 */
public final class TerracedFunctionalCore {
    /**
     * Per-call cap on visits, where each chunk column examined and each compiled write read costs
     * one visit, whether or not the write lies inside the slice.
     */
    public static final long MAX_ACTION_VISITS = 4_000_000;
    /**
     * Per-call cap on the summed footprint cell counts charged through Work.footprint for PLACE
     * writes.
     */
    public static final long MAX_FOOTPRINT_CELL_OCCURRENCES = 4_000_000;

    /**
     * Orders positions by m_123341_, then m_123342_, then m_123343_, so the TreeMaps below iterate
     * in a fixed order and treat positions with equal values as one key.
     */
    private static final Comparator<BlockPos> POSITION = Comparator
            .<BlockPos>comparingInt(Vec3i::m_123341_)
            .thenComparingInt(Vec3i::m_123342_)
            .thenComparingInt(Vec3i::m_123343_);

    private TerracedFunctionalCore() {
    }

    /**
     * Runs without a bearing, so no write is routed to the terraced span check and the Result
     * never lists required spans.
     */
    public static Result resolve(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos coreMin,
            BlockPos coreMax) {
        return resolveInternal(plan, slice, coreMin, coreMax, null);
    }

    /**
     * Same as the four-argument form, but rejects a null bearing, so span-supported writes are
     * checked against it.
     */
    public static Result resolve(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos coreMin,
            BlockPos coreMax,
            TerracedBridgeSupport.ExpectedBearing expected) {
        return resolveInternal(plan, slice, coreMin, coreMax,
                Objects.requireNonNull(expected, "concrete expected span bearing"));
    }

    /**
     * Shared body of both resolve overloads; a null expectedArgument means no bridge bearing
     * applies.
     */
    private static Result resolveInternal(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos coreMin,
            BlockPos coreMax,
            TerracedBridgeSupport.ExpectedBearing expectedArgument) {
        Objects.requireNonNull(plan, "private compiled block plan");
        Objects.requireNonNull(slice, "provisional concrete slice");
        // A bearing is only usable with the plan it was computed for, matched by root hash.
        require(expectedArgument == null
                        || expectedArgument.blockPlanRootSha256()
                        .equals(plan.rootSha256()),
                "Expected span bearing belongs to a different block plan");
        // The corners are replaced by the value m_7949_ returns, and those values are what the
        // bounds checks and the Result use.
        BlockPos minimum = Objects.requireNonNull(coreMin, "core minimum").m_7949_();
        BlockPos maximum = Objects.requireNonNull(coreMax, "core maximum").m_7949_();
        // Both corners must sit strictly inside the slice, which leaves at least one cell of slice
        // on every side of the core. For example, a slice from 0 to 10 on an axis allows core
        // values from 1 to 9 only.
        require(minimum.m_123341_() <= maximum.m_123341_()
                        && minimum.m_123342_() <= maximum.m_123342_()
                        && minimum.m_123343_() <= maximum.m_123343_()
                        && strictlyInside(minimum, slice.minimum(), slice.maximum())
                        && strictlyInside(maximum, slice.minimum(), slice.maximum()),
                "Core must be ordered and strictly inside a complete one-cell slice halo");
        // Fresh budget counters for this call only.
        Work work = new Work();
        Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> actions =
                new TreeMap<>(POSITION);
        Map<BlockPos, SupplementalBlockStateContract.ResolvedState> candidates =
                new TreeMap<>(POSITION);
        // Visits every chunk column the slice bounds touch. floorDiv rounds toward negative
        // infinity, so a slice spanning -17 to 20 on the m_123341_ axis gives chunkX -2 through 1,
        // four columns.
        for (int chunkX = Math.floorDiv(slice.minimum().m_123341_(), 16);
                chunkX <= Math.floorDiv(slice.maximum().m_123341_(), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(slice.minimum().m_123343_(), 16);
                    chunkZ <= Math.floorDiv(slice.maximum().m_123343_(), 16); chunkZ++) {
                // A column costs a visit even when the plan has no chunk there.
                work.visit();
                Optional<TerracedFunctionalBlockPlan.CompiledChunk> chunk =
                        plan.chunkAt(chunkX, chunkZ);
                if (chunk.isEmpty()) {
                    continue;
                }
                for (TerracedFunctionalBlockPlan.BlockAction action : chunk.get().writes()) {
                    work.visit();
                    ExactTerracedFunctionalGeometryClosure.CellPosition cell =
                            action.source().position();
                    BlockPos position = new BlockPos(cell.x(), cell.y(), cell.z());
                    // Writes on the slice boundary are dropped, since neighbour shapes can only be
                    // resolved where all six neighbours lie in the slice.
                    if (!strictlyInside(position, slice.minimum(), slice.maximum())) {
                        continue;
                    }
                    // The size test runs first, so once 262144 actions are held the next one fails
                    // without being inserted. A second write at an already held position also
                    // fails here.
                    require(actions.size() < 262144
                                    && actions.putIfAbsent(position, action) == null,
                            "Duplicate or oversized interior action selection");
                    // Only the state goes to shape resolution; the full action stays in actions
                    // for the later checks.
                    candidates.put(position, action.state());
                }
            }
        }
        // The returned slice, states and pass count replace the provisional ones for all steps
        // below.
        SupplementalBlockStateContract.NeighbourShapeResult resolved =
                SupplementalBlockStateContract.resolveNeighbourShapes(slice, candidates);
        List<SupplementalBlockStateContract.PlacementFootprint> footprints =
                new ArrayList<>();
        Map<BlockPos, SupplementalBlockStateContract.PlacementFootprint> footprintByPosition =
                new HashMap<>();
        // First pass covers the halo as well as the core, so footprints reaching into the core
        // from neighbouring halo cells take part in the overlap check.
        for (Map.Entry<BlockPos, TerracedFunctionalBlockPlan.BlockAction> entry
                : actions.entrySet()) {
            TerracedFunctionalBlockPlan.BlockAction action = entry.getValue();
            // CLEAR cells need no footprint and are checked directly against the resolved slice.
            if (action.source().disposition()
                    == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                verifyClear(resolved.slice(), entry.getKey(), action);
                continue;
            }
            // Any disposition other than CLEAR or PLACE rejects the whole resolve.
            require(action.source().disposition()
                            == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE,
                    "Unexpected compiled write disposition");
            // Charges one cell for the anchor plus the variant's reserved, clearance and support
            // cells. For example, 2 reserved, 4 clearance and 3 support cells cost 10. A write
            // with no variant is charged a flat 3.
            work.footprint(action.variant().map(variant ->
                            1L + variant.reservedOccupiedCells().size()
                                    + variant.clearanceVolume().cellCount()
                                    + variant.supportFootprint().cellCount())
                    .orElse(3L));
            // A PLACE write without a footprint fails here with an exception rather than being
            // skipped.
            SupplementalBlockStateContract.PlacementFootprint footprint =
                    action.footprint().orElseThrow();
            footprints.add(footprint);
            // Footprints are indexed by anchor, and the core pass looks them up by the write's own
            // position, so each anchor may occur once.
            require(footprintByPosition.putIfAbsent(footprint.anchor(), footprint)
                    == null, "Duplicate footprint anchor");
        }
        // Overlap is checked over all collected footprints before any core write is accepted.
        verifyOverlapSets(footprints);

        Map<BlockPos, SupplementalBlockStateContract.ResolvedState> coreState =
                new TreeMap<>(POSITION);
        // Collects the root hashes of the spans that core writes rely on; a HashSet keeps each
        // span once however many writes share it.
        Set<String> requiredSpans = new HashSet<>();
        for (Map.Entry<BlockPos, TerracedFunctionalBlockPlan.BlockAction> entry
                : actions.entrySet()) {
            // Inclusive bounds: core corners themselves count as core, unlike the strict slice
            // test above.
            if (!inside(entry.getKey(), minimum, maximum)) {
                continue;
            }
            BlockPos position = entry.getKey();
            TerracedFunctionalBlockPlan.BlockAction action = entry.getValue();
            // Every kept action was a candidate, so a missing resolved state fails here.
            SupplementalBlockStateContract.ResolvedState state = Objects.requireNonNull(
                    resolved.states().get(position), "resolved core action");
            SupplementalBlockStateContract.verifyPlaced(resolved.slice(), position, state);
            if (action.source().disposition()
                    == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                verifyClear(resolved.slice(), position, action);
            } else {
                // Without a bearing no write takes the span branch. With one, the bearing's
                // support for this write takes precedence over every other flag checked in the
                // chain below.
                Optional<TerracedBridgeSupport.CellSupport> support = expectedArgument == null
                        ? Optional.empty() : expectedArgument.supportFor(action);
                if (support.isPresent()) {
                    SupplementalBlockStateContract.verifyTerracedFootprint(
                            resolved.slice(), action, expectedArgument);
                    requiredSpans.add(support.orElseThrow()
                            .spanSupport().rootSha256());
                } else if (action.surfaceWaterCap()) {
                    // The flag branches are tested in this order, so a write carrying several
                    // flags gets only the first matching check.
                    verifySurfaceWaterCap(action, footprintByPosition.get(position));
                } else if (action.padSupportRoof() || action.footprintWaterRoofBase()) {
                    verifyPadSupportRoof(resolved.slice(), action,
                            footprintByPosition.get(position));
                } else if (action.naturalRetainingCrossBase()) {
                    verifyNaturalRetainingCrossBase(plan, resolved.slice(), action,
                            footprintByPosition.get(position));
                } else if (action.finiteLayerBase()) {
                    verifyFiniteLayerBase(action, footprintByPosition.get(position));
                } else {
                    SupplementalBlockStateContract.verifyFootprint(
                            resolved.slice(), footprintByPosition.get(position));
                }
            }
            // Only core positions enter the result; halo writes were used for shape resolution and
            // overlap checks only.
            coreState.put(position, state);
        }
        // The resolved slice is returned as a whole, halo included, alongside the core-only state
        // map.
        return new Result(plan.rootSha256(), resolved.slice(), minimum, maximum, coreState,
                resolved.passes(), requiredSpans);
    }

    /**
     * A CLEAR write passes only if its compiled state satisfies m_60795_, the slice holds an equal
     * state, that state's fluid satisfies m_76178_, and m_155947_ is false.
     */
    private static void verifyClear(
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos position,
            TerracedFunctionalBlockPlan.BlockAction action) {
        // Reads the slice after resolution, so any change shape resolution made at this cell is
        // what gets compared.
        BlockState final_ = slice.getBlockState(position);
        require(action.state().state().m_60795_()
                        && final_.equals(action.state().state())
                        && final_.m_60819_().m_76178_()
                        && !final_.m_155947_(),
                "Compiled CLEAR cell is not the exact dry air state");
    }

    /**
     * Verifies the given plan's actions that fall inside the core against an
     * already resolved final slice, and checks all of its footprints within the
     * slice for overlaps.
     */
    public static void verifyOwnerHalo(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice finalSlice,
            BlockPos coreMin,
            BlockPos coreMax,
            TerracedBridgeSupport.ExpectedBearing bearing) {
        Objects.requireNonNull(plan);
        Objects.requireNonNull(finalSlice);
        // A null bearing is allowed and disables the span branch, as in resolve.
        require(bearing == null
                        || plan.rootSha256().equals(bearing.blockPlanRootSha256()),
                "Owner halo span basis differs");
        // Same ordering and one-cell halo rule as resolve, applied to the corners as given with no
        // m_7949_ call.
        require(coreMin.m_123341_() <= coreMax.m_123341_()
                        && coreMin.m_123342_() <= coreMax.m_123342_()
                        && coreMin.m_123343_() <= coreMax.m_123343_()
                        && strictlyInside(coreMin, finalSlice.minimum(), finalSlice.maximum())
                        && strictlyInside(coreMax, finalSlice.minimum(), finalSlice.maximum()),
                "Owner core has no complete halo");
        // Separate budget per call; verifyOwnerHalo does not share counters with resolve.
        Work work = new Work();
        List<SupplementalBlockStateContract.PlacementFootprint> footprints =
                new ArrayList<>();
        // Memoizes shape checks by the identity of the shaped state instance, not by equality,
        // then by placement role.
        IdentityHashMap<BlockState, Map<SupplementalBlockStateContract.Role,
                SupplementalBlockStateContract.ResolvedState>> shapeMemo =
                new IdentityHashMap<>();
        // Single pass over chunk columns: footprints are collected from the whole slice interior
        // while only core writes are verified, in the same loop.
        for (int chunkX = Math.floorDiv(finalSlice.minimum().m_123341_(), 16);
                chunkX <= Math.floorDiv(finalSlice.maximum().m_123341_(), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(finalSlice.minimum().m_123343_(), 16);
                    chunkZ <= Math.floorDiv(finalSlice.maximum().m_123343_(), 16); chunkZ++) {
                work.visit();
                Optional<TerracedFunctionalBlockPlan.CompiledChunk> chunk =
                        plan.chunkAt(chunkX, chunkZ);
                if (chunk.isEmpty()) {
                    continue;
                }
                for (TerracedFunctionalBlockPlan.BlockAction action : chunk.get().writes()) {
                    work.visit();
                    ExactTerracedFunctionalGeometryClosure.CellPosition cell =
                            action.source().position();
                    BlockPos position = new BlockPos(cell.x(), cell.y(), cell.z());
                    if (!strictlyInside(position, finalSlice.minimum(), finalSlice.maximum())) {
                        continue;
                    }
                    // Stays null for CLEAR writes, which is why later branches wrap it in
                    // requireNonNull.
                    SupplementalBlockStateContract.PlacementFootprint footprint = null;
                    // Non-CLEAR writes are not checked for PLACE here, and no anchor-duplication
                    // map is kept; only the shared overlap check below guards footprints.
                    if (action.source().disposition()
                            != ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                        work.footprint(action.variant().map(variant ->
                                        1L + variant.reservedOccupiedCells().size()
                                                + variant.clearanceVolume().cellCount()
                                                + variant.supportFootprint().cellCount())
                                .orElse(3L));
                        footprint = action.footprint().orElseThrow();
                        footprints.add(footprint);
                    }
                    // Halo writes stop here after contributing their footprint.
                    if (!inside(position, coreMin, coreMax)) {
                        continue;
                    }
                    // Compares the compiled state against the final slice, sharing shapeMemo
                    // across all core writes of this call.
                    SupplementalBlockStateContract.verifyOwnerShape(finalSlice, position,
                            action.state(), shapeMemo);
                    // Same branch order as resolve, except that span-supported writes do not
                    // record a required span root.
                    if (action.source().disposition()
                            == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                        verifyClear(finalSlice, position, action);
                    } else if (bearing != null
                            && bearing.supportFor(action).isPresent()) {
                        SupplementalBlockStateContract.verifyTerracedFootprint(
                                finalSlice, action, bearing);
                    } else if (action.surfaceWaterCap()) {
                        verifySurfaceWaterCap(action, Objects.requireNonNull(footprint));
                    } else if (action.padSupportRoof() || action.footprintWaterRoofBase()) {
                        verifyPadSupportRoof(finalSlice, action,
                                Objects.requireNonNull(footprint));
                    } else if (action.naturalRetainingCrossBase()) {
                        verifyNaturalRetainingCrossBase(plan, finalSlice, action,
                                Objects.requireNonNull(footprint));
                    } else if (action.finiteLayerBase()) {
                        verifyFiniteLayerBase(action, Objects.requireNonNull(footprint));
                    } else {
                        SupplementalBlockStateContract.verifyFootprint(finalSlice,
                                Objects.requireNonNull(footprint));
                    }
                }
            }
        }
        // Footprints of the whole slice must not share SET, reservation or AIR cells.
        verifyOverlapSets(footprints);
    }

    /**
     * Fails if two footprints share a cell within the same category: SET, reservation or AIR. A
     * cell that is SET in one footprint and AIR in another is not caught by these three sets; that
     * pairing is left to the compatibility check called first.
     */
    private static void verifyOverlapSets(
            List<SupplementalBlockStateContract.PlacementFootprint> footprints) {
        // Runs before the per-category sets below, so its own failure takes precedence.
        RegistryResolvedSupplementalClosure.requireCompatibleFootprintOverlaps(
                footprints);
        Set<BlockPos> set = new HashSet<>();
        Set<BlockPos> reservation = new HashSet<>();
        Set<BlockPos> air = new HashSet<>();
        Map<BlockPos, SupportType> support = new HashMap<>();
        for (SupplementalBlockStateContract.PlacementFootprint footprint : footprints) {
            for (BlockPos position : footprint.setCells()) {
                require(set.add(position), "SET cell belongs to multiple footprints");
            }
            for (BlockPos position : footprint.reservationCells()) {
                require(reservation.add(position),
                        "Reservation belongs to multiple footprints");
            }
            for (BlockPos position : footprint.airCells()) {
                require(air.add(position), "AIR cell belongs to multiple footprints");
            }
            // Support cells may be shared, as long as every footprint asks for the same
            // SupportType there. Two FULL requirements on one cell pass; FULL against any other
            // type fails.
            for (SupplementalBlockStateContract.SupportRequirement required
                    : footprint.supportCells()) {
                SupportType previous = support.putIfAbsent(required.position(),
                        required.supportType());
                require(previous == null || previous == required.supportType(),
                        "Footprints disagree on the real support type");
            }
        }
    }

    /**
     * Mutable counters for one call; never shared between calls.
     */
    private static final class Work {
        private long actions;
        private long footprintCells;

        /**
         * Pre-increment means the 4,000,000th visit passes and the next one fails.
         */
        private void visit() {
            require(++actions <= MAX_ACTION_VISITS, "Core action traversal budget");
        }

        /**
         * Rejects negative counts. Comparing against the remaining budget instead of adding first
         * keeps the sum from overflowing a long.
         */
        private void footprint(long count) {
            require(count >= 0 && count <= MAX_FOOTPRINT_CELL_OCCURRENCES - footprintCells,
                    "Core footprint-cell work budget");
            footprintCells += count;
        }
    }

    /**
     * A finite-layer base must be one cell: SET and reserved only at its anchor, no AIR cells, and
     * a single FULL support requirement at anchor.m_7495_(). Unlike the cap and roof checks, it
     * places no bound on collision height.
     */
    private static void verifyFiniteLayerBase(
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        Objects.requireNonNull(action, "finite-layer action");
        Objects.requireNonNull(footprint, "finite-layer footprint");
        BlockPos anchor = footprint.anchor();
        require(action.finiteLayerBase()
                        && footprint.setCells().equals(Set.of(anchor))
                        && footprint.reservationCells().equals(Set.of(anchor))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        anchor.m_7495_(), SupportType.FULL))),
                "Finite-layer exception is not the exact one-cell direct support");
    }

    /**
     * Ties a cross base to the natural retaining span the plan binds to it, then checks the slice
     * at the span's underlay and at each of its anchors.
     */
    private static void verifyNaturalRetainingCrossBase(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        // A write flagged as a cross base whose span the plan cannot find fails before any
        // footprint check.
        ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span =
                plan.naturalRetainingSpanFor(action).orElseThrow(() ->
                        new IllegalArgumentException(
                                "Natural retaining cross base has no bound span"));
        BlockPos anchor = footprint.anchor();
        // The write must name the span's owner link and evidence root, sit at the span's base, and
        // have the same one-cell footprint with FULL support below as a finite-layer base.
        require(action.naturalRetainingCrossBase()
                        && action.source().ownerIds().contains(span.ownerLinkId())
                        && action.source().sourceEvidenceRootsSha256()
                        .contains(span.rootSha256())
                        && anchor.equals(new BlockPos(span.base().x(), span.base().y(),
                                span.base().z()))
                        && footprint.setCells().equals(Set.of(anchor))
                        && footprint.reservationCells().equals(Set.of(anchor))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        anchor.m_7495_(), SupportType.FULL))),
                "Natural retaining span does not match the exact base footprint");
        ExactTerracedLocalRoadNetworkSolver.SidewalkCell underlayCell =
                span.retainedUnderlay();
        BlockPos underlay = new BlockPos(underlayCell.x(), underlayCell.y(),
                underlayCell.z());
        // The span's recorded underlay must be the same cell as the anchor's required support
        // cell.
        require(underlay.equals(anchor.m_7495_()),
                "Natural retaining span underlay differs from base");
        BlockState state = slice.getBlockState(underlay);
        // NONE needs a state satisfying m_60795_ whose fluid satisfies m_76178_; WATER needs a
        // fluid whose type matches Fluids.f_76193_. Any other kind never passes.
        boolean retainedFluid = switch (span.retainedFluidKind()) {
            case NONE -> state.m_60795_() && state.m_60819_().m_76178_();
            case WATER -> state.m_60819_().m_76152_().m_6212_(Fluids.f_76193_);
            default -> false;
        };
        // State mismatches in the slice throw IllegalStateException, while shape and plan
        // mismatches throw IllegalArgumentException through require.
        if (!retainedFluid || state.m_155947_()) {
            throw new IllegalStateException(
                    "Natural retaining span lost its exact retained "
                            + span.retainedFluidKind() + " underlay at " + underlay);
        }
        // Each span anchor gets its own slice check, in addition to the base cell.
        for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell anchorCell
                : span.anchors()) {
            SupplementalBlockStateContract.verifyRetainedFullAnchor(slice,
                    new BlockPos(anchorCell.x(), anchorCell.y(), anchorCell.z()));
        }
    }

    /**
     * Checks only the write and its footprint: one cell with FULL support below and a compiled
     * collision height of exactly 1.0. The slice is not read.
     */
    private static void verifySurfaceWaterCap(
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        Objects.requireNonNull(action, "surface-water cap action");
        Objects.requireNonNull(footprint, "surface-water cap footprint");
        BlockPos anchor = footprint.anchor();
        require(action.surfaceWaterCap()
                        && action.source().disposition()
                        == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                        && footprint.setCells().equals(Set.of(anchor))
                        && footprint.reservationCells().equals(Set.of(anchor))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        anchor.m_7495_(), SupportType.FULL)))
                        && action.state().collisionHeight() == 1.0,
                "Surface-water cap exception is not the exact one-cell direct support");
    }

    /**
     * Same one-cell shape and 1.0 height rule as the surface-water cap, plus a slice check on the
     * support cell below the anchor.
     */
    private static void verifyPadSupportRoof(
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        Objects.requireNonNull(slice, "pad-support roof slice");
        Objects.requireNonNull(action, "pad-support roof action");
        Objects.requireNonNull(footprint, "pad-support roof footprint");
        BlockPos anchor = footprint.anchor();
        BlockPos support = anchor.m_7495_();
        require((action.padSupportRoof() || action.footprintWaterRoofBase())
                        && action.source().disposition()
                        == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                        && footprint.setCells().equals(Set.of(anchor))
                        && footprint.reservationCells().equals(Set.of(anchor))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        support, SupportType.FULL)))
                        && action.state().collisionHeight() == 1.0,
                "Pad-support roof exception is not the exact one-cell direct support");
        // The support cell's fluid type must match Fluids.f_76193_; otherwise this throws
        // IllegalStateException naming the support position.
        if (!slice.getBlockState(support).m_60819_().m_76152_().m_6212_(Fluids.f_76193_)) {
            throw new IllegalStateException("Pad-support roof lost its retained WATER FluidState at " + support);
        }
    }

    /**
     * Exclusive on all three axes; used for slice bounds so the outermost layer of the slice is
     * never selected.
     */
    private static boolean strictlyInside(BlockPos position, BlockPos min, BlockPos max) {
        return position.m_123341_() > min.m_123341_()
                && position.m_123341_() < max.m_123341_()
                && position.m_123342_() > min.m_123342_()
                && position.m_123342_() < max.m_123342_()
                && position.m_123343_() > min.m_123343_()
                && position.m_123343_() < max.m_123343_();
    }

    /**
     * Inclusive on all three axes; used for core bounds.
     */
    private static boolean inside(BlockPos position, BlockPos min, BlockPos max) {
        return position.m_123341_() >= min.m_123341_()
                && position.m_123341_() <= max.m_123341_()
                && position.m_123342_() >= min.m_123342_()
                && position.m_123342_() <= max.m_123342_()
                && position.m_123343_() >= min.m_123343_()
                && position.m_123343_() <= max.m_123343_();
    }

    /**
     * Single failure path for the precondition checks, always IllegalArgumentException with the
     * given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Terminal result that never authorizes materialization. */
    public static final class Result {
        private final String blockPlanRoot;
        private final SupplementalBlockStateContract.BoundedNoLoadSlice slice;
        private final BlockPos minimum;
        private final BlockPos maximum;
        /**
         * Keyed by core position only; halo positions are never present.
         */
        private final Map<BlockPos, SupplementalBlockStateContract.ResolvedState> core;
        /**
         * Root hashes of every span a core write was verified against; empty when no bearing was
         * given.
         */
        private final Set<String> requiredSpans;
        /**
         * Pass count reported by neighbour-shape resolution, carried through unchanged.
         */
        private final int passes;

        private Result(
                String blockPlanRoot,
                SupplementalBlockStateContract.BoundedNoLoadSlice slice,
                BlockPos minimum,
                BlockPos maximum,
                Map<BlockPos, SupplementalBlockStateContract.ResolvedState> state,
                int passes,
                Set<String> requiredSpans) {
            this.blockPlanRoot = blockPlanRoot;
            this.slice = slice;
            this.minimum = minimum;
            this.maximum = maximum;
            // Map.copyOf gives an unmodifiable copy whose iteration order is unspecified, so the
            // POSITION ordering of the source map is not kept.
            this.core = Map.copyOf(state);
            this.passes = passes;
            this.requiredSpans = Set.copyOf(requiredSpans);
        }

        public String blockPlanRootSha256() {
            return blockPlanRoot;
        }

        public SupplementalBlockStateContract.BoundedNoLoadSlice finalSlice() {
            return slice;
        }

        public BlockPos coreMinimum() {
            return minimum;
        }

        public BlockPos coreMaximum() {
            return maximum;
        }

        public Map<BlockPos, SupplementalBlockStateContract.ResolvedState> coreStates() {
            return core;
        }

        public int passes() {
            return passes;
        }

        public Set<String> requiredSpanRootsSha256() {
            return requiredSpans;
        }

        /**
         * True exactly when at least one core write was checked against a bearing span.
         */
        public boolean requiresActualSpanEndState() {
            return !requiredSpans.isEmpty();
        }

        /**
         * Constant true: no Result is ever reported as standing without agreement from the cores
         * beside it.
         */
        public boolean requiresAdjacentCoreAgreement() {
            return true;
        }

        /**
         * Constant false for every Result this class builds.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }
}
