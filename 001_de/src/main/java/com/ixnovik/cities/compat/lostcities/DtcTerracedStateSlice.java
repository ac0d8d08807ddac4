/*
 * Builds a provisional block-state slice over the native overlay's bounds. It loads every natural
 * state in that box and marks the natural cells that must stay untouched: retained volumes and
 * verification cells from the functional plan. It then lays the plan's supplemental writes and the
 * overlay's resolved native states on top, and rejects any overlap between these layers. compose
 * is the only way to build an instance. It seals the result with a SHA-256 root over the three
 * input roots and checks the retained cells against the finished slice. Both resolveFunctionalCore
 * overloads pass the provisional slice to TerracedFunctionalCore and re-run that retention check
 * on the slice that comes back.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract;
import com.ixnovik.cities.city.materialization.TerracedBridgeSupport;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedFunctionalCore;
import com.ixnovik.cities.city.materialization.TerracedNaturalBlockStates;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bounded no-load state slice. It binds the natural cells, the functional writes and
 * retained cells, and the already-resolved native overlay into one provisional slice.
 */
public final class DtcTerracedStateSlice {
    /**
     * Hashed as the first input of the root, so changing this string changes every slice root.
     */
    public static final String SCHEMA = "dtc-cities:terraced-state-slice:v1";
    /**
     * 2,097,152 (2^21) units shared by retained-volume visits, retained cells and
     * verification-cell visits in one compose call; the preload of the whole box and the write
     * loop are not counted.
     */
    private static final long MAX_RETENTION_WORK = 2_097_152L;

    /**
     * Every cell of the bounded box after the supplemental and native layers are applied; its
     * bounds are the ones every checked candidate must match exactly.
     */
    private final SupplementalBlockStateContract.BoundedNoLoadSlice provisional;
    private final Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> functionalWrites;
    /**
     * State each protected position must still hold in any accepted candidate slice.
     */
    private final Map<BlockPos, BlockState> retainedNatural;
    private final TerracedFunctionalBlockPlan boundBlockPlan;
    /**
     * Natural basis root, compared with the expected bearing in the second resolveFunctionalCore
     * overload.
     */
    private final String naturalRoot;
    private final DtcNativeTerminalOverlay nativeOverlay;
    private final String root;

    private DtcTerracedStateSlice(
            SupplementalBlockStateContract.BoundedNoLoadSlice provisional,
            Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> functionalWrites,
            Map<BlockPos, BlockState> retainedNatural,
            TerracedFunctionalBlockPlan boundBlockPlan,
            TerracedNaturalBlockStates states,
            DtcNativeTerminalOverlay nativeOverlay,
            String root) {
        this.provisional = provisional;
        // Map.copyOf returns an unmodifiable map, so the getter can hand it out directly, and it
        // rejects null keys or values.
        this.functionalWrites = Map.copyOf(functionalWrites);
        this.retainedNatural = Map.copyOf(retainedNatural);
        this.boundBlockPlan = boundBlockPlan;
        this.naturalRoot = states.rootSha256();
        this.nativeOverlay = nativeOverlay;
        this.root = root;
    }

    /**
     * Requires all three inputs to share one functional-geometry root, and requires the natural
     * states and the plan to share one active-registry root. It then builds the layers in a fixed
     * order: natural, retention, supplemental, native. A broken rule throws
     * IllegalArgumentException; the closing retention check can throw IllegalStateException.
     */
    public static DtcTerracedStateSlice compose(
            TerracedNaturalBlockStates states,
            TerracedFunctionalBlockPlan plan,
            DtcNativeTerminalOverlay nativeOverlay) {
        Objects.requireNonNull(states);
        Objects.requireNonNull(plan);
        Objects.requireNonNull(nativeOverlay);
        require(states.functionalGeometryRootSha256().equals(plan.geometry().rootSha256())
                        && nativeOverlay.functionalGeometryRootSha256()
                        .equals(plan.geometry().rootSha256())
                        && states.activeRegistryRootSha256()
                        .equals(plan.materials().activeRegistryRootSha256()),
                "Natural, supplemental and native slice belong to different city geometry");

        // The overlay's bounds decide the slice box, and every cell inside it needs an exact
        // natural state or compose fails.
        DtcNativeTerminalOverlay.Bounds bounds = nativeOverlay.bounds();
        BlockPos minimum = bounds.minimum();
        BlockPos maximum = bounds.maximum();
        Map<BlockPos, BlockState> naturalStates = new HashMap<>();
        // The counters are long so that stepping past a bound at the int maximum cannot wrap
        // around; each position is narrowed back to int.
        for (long x = minimum.m_123341_(); x <= maximum.m_123341_(); x++) {
            for (long y = minimum.m_123342_(); y <= maximum.m_123342_(); y++) {
                for (long z = minimum.m_123343_(); z <= maximum.m_123343_(); z++) {
                    BlockPos position = new BlockPos((int) x, (int) y, (int) z);
                    naturalStates.put(position, states.stateAt(
                            position.m_123341_(),
                            position.m_123342_(),
                            position.m_123343_())
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Missing exact natural state in required slice at "
                                            + position)));
                }
            }
        }

        Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> supplementalWrites =
                new HashMap<>();
        Map<BlockPos, BlockState> retainedCells = new HashMap<>();
        // One running counter for all retention and verification work; see increment.
        long budget = 0L;
        // floorDiv rounds toward negative infinity, so negative coordinates land in the correct
        // 16-wide chunk. A box from -3 to 20 spans chunks -1, 0 and 1, whereas plain division
        // would put -3 in chunk 0.
        int firstChunkX = Math.floorDiv(minimum.m_123341_(), 16);
        int lastChunkX = Math.floorDiv(maximum.m_123341_(), 16);
        int firstChunkZ = Math.floorDiv(minimum.m_123343_(), 16);
        int lastChunkZ = Math.floorDiv(maximum.m_123343_(), 16);
        for (int chunkX = firstChunkX; chunkX <= lastChunkX; chunkX++) {
            for (int chunkZ = firstChunkZ; chunkZ <= lastChunkZ; chunkZ++) {
                // Looked up first, but the empty check waits until after retention, so a chunk
                // without a compiled plan still contributes its retained volumes.
                Optional<TerracedFunctionalBlockPlan.CompiledChunk> compiled =
                        plan.chunkAt(chunkX, chunkZ);
                for (ExactTerracedFunctionalGeometryClosure.ProtectedVolume volume :
                        plan.retainedVolumesAt(chunkX, chunkZ)) {
                    // Each visited volume costs one unit even if its clipped box turns out empty.
                    budget = increment(budget, "Natural retention traversal");
                    // Clips the volume to the slice box and to this chunk's 16 columns on each
                    // horizontal axis; y is clipped only to the box. Example: chunk 1 covers
                    // 16..31, so a volume spanning 10..40 inside a box 0..63 yields 16..31 here,
                    // and its other columns are collected in their own chunks.
                    int minimumX = Math.max(Math.max(
                            minimum.m_123341_(), volume.minimum().x()), chunkX * 16);
                    int maximumX = Math.min(Math.min(
                            maximum.m_123341_(), volume.maximum().x()), chunkX * 16 + 15);
                    int minimumZ = Math.max(Math.max(
                            minimum.m_123343_(), volume.minimum().z()), chunkZ * 16);
                    int maximumZ = Math.min(Math.min(
                            maximum.m_123343_(), volume.maximum().z()), chunkZ * 16 + 15);
                    int minimumY = Math.max(minimum.m_123342_(), volume.minimum().y());
                    int maximumY = Math.min(maximum.m_123342_(), volume.maximum().y());
                    // A volume that misses the box or this chunk adds nothing.
                    if (minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ) {
                        continue;
                    }
                    for (long x = minimumX; x <= maximumX; x++) {
                        for (long y = minimumY; y <= maximumY; y++) {
                            for (long z = minimumZ; z <= maximumZ; z++) {
                                budget = increment(budget, "Natural retention cell");
                                BlockPos position = new BlockPos((int) x, (int) y, (int) z);
                                // Clipping keeps the position inside the box, so this lookup hits
                                // a preloaded entry rather than returning null, which the later
                                // Map.copyOf would reject.
                                retainedCells.put(position, naturalStates.get(position));
                            }
                        }
                    }
                }
                if (compiled.isEmpty()) {
                    continue;
                }
                // Verification cells are retained as well, so they must keep their natural state
                // through both write layers.
                for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell :
                        compiled.get().verifyCells()) {
                    budget = increment(budget, "Natural verification traversal");
                    ExactTerracedFunctionalGeometryClosure.CellPosition source =
                            cell.position();
                    // Verification cells outside the box are skipped, not rejected.
                    if (!bounds.contains(source.x(), source.y(), source.z())) {
                        continue;
                    }
                    BlockPos position = new BlockPos(
                            source.x(), source.y(), source.z());
                    retainedCells.put(position, naturalStates.get(position));
                }
                // Write visits are not charged to the budget.
                for (TerracedFunctionalBlockPlan.BlockAction action : compiled.get().writes()) {
                    ExactTerracedFunctionalGeometryClosure.CellPosition source =
                            action.source().position();
                    // Writes whose source lies outside the box are skipped, like out-of-box
                    // verification cells.
                    if (source.x() < minimum.m_123341_() || source.x() > maximum.m_123341_()
                            || source.y() < minimum.m_123342_()
                            || source.y() > maximum.m_123342_()
                            || source.z() < minimum.m_123343_()
                            || source.z() > maximum.m_123343_()) {
                        continue;
                    }
                    BlockPos position = new BlockPos(
                            source.x(), source.y(), source.z());
                    // This chunk's retention was gathered just above, so a write on one of its
                    // retained or verification cells is rejected here.
                    require(!retainedCells.containsKey(position),
                            "Supplemental write enters retained natural terrain at "
                                    + position);
                    // putIfAbsent returns the earlier action if one exists, so a second write at
                    // the same position fails.
                    require(supplementalWrites.putIfAbsent(position, action) == null,
                            "Duplicate supplemental slice write");
                    // The write state replaces the natural state in the working map, which later
                    // becomes the provisional slice.
                    naturalStates.put(position, action.state().state());
                }
            }
        }

        // The native layer runs only after all supplemental writes, so both overlap checks see the
        // complete write set. setValue changes entries in place without adding keys, which
        // iteration over a HashMap allows.
        for (Map.Entry<BlockPos, BlockState> entry : naturalStates.entrySet()) {
            Optional<DtcNativeTerminalOverlay.NativeCell> nativeCell =
                    nativeOverlay.cellAt(entry.getKey());
            if (nativeCell.isEmpty()) {
                continue;
            }
            DtcNativeTerminalOverlay.NativeCell cell = nativeCell.get();
            // A native cell may sit on a retained position only if it resolves to no final state.
            if (retainedCells.containsKey(entry.getKey())) {
                require(cell.finalState().isEmpty(),
                        "Native write enters retained natural terrain at "
                                + entry.getKey());
            }
            // STATE and HARD_AIR operations on a supplementally written cell are refused; other
            // operations pass this check.
            if (supplementalWrites.containsKey(entry.getKey())) {
                require(cell.operation()
                                != AuthoredBuildingAccessValidator.NativeCellOperation.STATE
                                && cell.operation()
                                != AuthoredBuildingAccessValidator
                                .NativeCellOperation.HARD_AIR,
                        "Supplemental slice write overlaps an authored native part at "
                                + entry.getKey());
            }
            // A resolved native state replaces the natural one but may never coincide with a
            // supplemental write.
            if (cell.finalState().isPresent()) {
                require(!supplementalWrites.containsKey(entry.getKey()),
                        "Resolved native write conflicts with supplemental slice");
                entry.setValue(cell.finalState().orElseThrow());
            }
        }

        SupplementalBlockStateContract.BoundedNoLoadSlice provisional =
                new SupplementalBlockStateContract.BoundedNoLoadSlice(
                        minimum, maximum, naturalStates);
        // The root is taken over the three input roots and the schema, not over the composed
        // cells.
        String root = digest(
                SCHEMA,
                states.rootSha256(),
                plan.rootSha256(),
                nativeOverlay.rootSha256());
        DtcTerracedStateSlice slice = new DtcTerracedStateSlice(
                provisional,
                supplementalWrites,
                retainedCells,
                plan,
                states,
                nativeOverlay,
                root);
        // Checks the freshly composed slice before the instance is returned.
        slice.verifyRetainedState(provisional);
        return slice;
    }

    /** Rejects any candidate slice that changes a retained natural cell. */
    public void verifyRetainedState(SupplementalBlockStateContract.BoundedNoLoadSlice candidate) {
        Objects.requireNonNull(candidate, "candidate natural retention state");
        // Bounds must match exactly, so a box that merely covers every retained cell is still
        // refused.
        require(candidate.minimum().equals(provisional.minimum())
                        && candidate.maximum().equals(provisional.maximum()),
                "Retention check requires the complete bound slice including its halo");
        for (Map.Entry<BlockPos, BlockState> expected : retainedNatural.entrySet()) {
            // Any difference throws IllegalStateException, not the IllegalArgumentException used
            // by require.
            if (!expected.getValue().equals(candidate.getBlockState(expected.getKey()))) {
                throw new IllegalStateException(
                        "Protected natural block/fluid changed at " + expected.getKey());
            }
        }
    }

    /**
     * Resolves the functional core of the bound block plan over the provisional slice,
     * without a span bearing, and checks the retained natural cells afterwards.
     */
    public TerracedFunctionalCore.Result resolveFunctionalCore(DtcNativeTerminalOverlay.Bounds bounds) {
        Objects.requireNonNull(bounds, "functional core bounds");
        // The caller's bounds may be narrower than the slice, but the returned final slice must
        // carry the full slice bounds or the retention check throws.
        TerracedFunctionalCore.Result result = TerracedFunctionalCore.resolve(
                boundBlockPlan, provisional, bounds.minimum(), bounds.maximum());
        verifyRetainedState(result.finalSlice());
        return result;
    }

    /**
     * Same functional core, additionally requiring the expected bearing to match the
     * composed natural and block-plan roots.
     */
    public TerracedFunctionalCore.Result resolveFunctionalCore(
            DtcNativeTerminalOverlay.Bounds bounds,
            TerracedBridgeSupport.ExpectedBearing expectedBearing) {
        Objects.requireNonNull(bounds, "functional core bounds");
        Objects.requireNonNull(expectedBearing, "expected span bearing");
        // Both the natural root and the block-plan root must equal the bearing's before resolution
        // starts.
        require(naturalRoot.equals(expectedBearing.naturalRootSha256())
                        && boundBlockPlan.rootSha256().equals(
                        expectedBearing.blockPlanRootSha256()),
                "Span bearing differs from the composed natural/material basis");
        TerracedFunctionalCore.Result result = TerracedFunctionalCore.resolve(
                boundBlockPlan,
                provisional,
                bounds.minimum(),
                bounds.maximum(),
                expectedBearing);
        verifyRetainedState(result.finalSlice());
        return result;
    }

    public SupplementalBlockStateContract.BoundedNoLoadSlice provisionalSlice() {
        return provisional;
    }

    public Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> functionalWrites() {
        return functionalWrites;
    }

    public int retainedCellCount() {
        return retainedNatural.size();
    }

    public DtcNativeTerminalOverlay nativeOverlay() {
        return nativeOverlay;
    }

    public String rootSha256() {
        return root;
    }

    /**
     * Constant false, whatever the slice holds; authorizesMaterialization below is the same.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    private static long increment(long current, String surface) {
        // The unit that would reach 2,097,153 throws with the surface name, for example "Natural
        // retention cell budget exceeded".
        long next = current + 1L;
        require(next <= MAX_RETENTION_WORK, surface + " budget exceeded");
        return next;
    }

    private static String digest(String... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String value : values) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                // Each value is prefixed with its UTF-8 byte length as four big-endian bytes, so
                // different splits give different digests. ("ab","c") hashes 00 00 00 02 a b 00 00
                // 00 01 c, while ("a","bc") hashes 00 00 00 01 a 00 00 00 02 b c.
                digest.update((byte) (bytes.length >>> 24));
                digest.update((byte) (bytes.length >>> 16));
                digest.update((byte) (bytes.length >>> 8));
                digest.update((byte) bytes.length);
                digest.update(bytes);
            }
            // 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is required on every Java platform, so this branch signals a broken runtime,
            // not bad input.
            throw new AssertionError(exception);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
