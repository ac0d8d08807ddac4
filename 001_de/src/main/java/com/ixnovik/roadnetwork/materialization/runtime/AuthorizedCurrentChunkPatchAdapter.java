/*
 * Every entry point first binds the authorized work to the slice through boundMaterials, then
 * picks the writes or cells of its stage. For each cell it reads the live state through the port
 * and resolves the replacement; unless the cell already holds that replacement, it also resolves
 * the admitted source, which must equal the live state. Bridge-bank and tunnel entry points also
 * check a resumed journal intent against the built patches, cell for cell. Results leave through
 * raw as an unmodifiable raw-typed list. exactCanonical and canonicalId are separate helpers for
 * canonical state text.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
import com.ixnovik.roadnetwork.materialization.WritePhase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns the authorized writes of one current-chunk slice (or of one stage of it) into transaction
 * patches. Every patch pairs the exact live source state, admitted from the native evidence by an
 * {@link ExactRuntimeStateResolver}, with the exact runtime state of the write's verified material.
 * A cell that already holds its target state becomes a patch whose expected and replacement state
 * are equal, which the transaction leaves alone. Any cell without exactly one admitted source or
 * exactly one replacement throws, so a stage is adapted completely or not at all.
 */
final class AuthorizedCurrentChunkPatchAdapter {

    /** An exact runtime block state with the id and complete property map it was built from. */
    record ExactState(String blockId, Map<String, String> properties, BlockState state) {
        /**
         * The property map is copied into a TreeMap, so it is sorted by key and later changes to
         * the caller's map do not show through.
         */
        ExactState {
            Objects.requireNonNull(blockId, "blockId");
            Objects.requireNonNull(state, "state");
            properties = Collections.unmodifiableMap(new TreeMap<>(
                    Objects.requireNonNull(properties, "properties")));
        }
    }

    /**
     * Answers which exact states a write may replace and which exact state a material puts down.
     * An empty list refuses; more than one candidate is ambiguous and refused by the adapter.
     */
    interface ExactRuntimeStateResolver {
        List<ExactState> knownSource(PreparedBlockWrite write);

        List<ExactState> replacement(ResolvedMaterial material);
    }

    private AuthorizedCurrentChunkPatchAdapter() {
    }

    /** Ordinary slice: every write of the slice, in the writes' natural order. */
    static List<CurrentChunkWriteTransaction.Patch> adapt(
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port,
            ExactRuntimeStateResolver resolver) {
        // Throws unless the work is bound to exactly this slice; the map also serves as the set of
        // authorized writes.
        Map<PreparedBlockWrite, ResolvedMaterial> materials = boundMaterials(work, slice);
        List<PreparedBlockWrite> ordered = new ArrayList<>(slice.writes());
        // The writes' natural order (x, y, z): the load before-image roots the productive writes it
        // expects in the same order, and a transaction's attempted-write root follows patch order.
        ordered.sort(null);
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>(ordered.size());
        for (PreparedBlockWrite write : ordered) {
            patches.add(patch(slice.dimension(), write, materials.get(write), port, resolver));
        }
        return raw(patches);
    }

    /**
     * One bridge-bank phase of one group: the group's claims for the phase, or for REMAINDER the
     * slice writes no group claims. CLEARANCE is not adapted here. A resumed intent must journal
     * exactly these cells with these target states.
     */
    static List<CurrentChunkWriteTransaction.Patch> adaptBridgeBankStage(
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            List<BridgeBankStagePlan.Group> groups, BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port,
            ExactRuntimeStateResolver resolver, BridgeBankStageJournal.Intent intent) {
        Objects.requireNonNull(groups, "groups");
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(phase, "phase");
        // CLEARANCE is refused before the work is even bound to the slice.
        if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
            throw new IllegalArgumentException("BRIDGE_BANK_CLEARANCE_NOT_ADAPTED");
        }
        Map<PreparedBlockWrite, ResolvedMaterial> materials = boundMaterials(work, slice);
        List<PreparedBlockWrite> writes = new ArrayList<>();
        // REMAINDER collects the claimed positions of all groups, failing on any overlap between
        // them, then keeps slice writes at unclaimed positions in slice order. Example: slice
        // writes at A, B and C with group claims at A and C leave only B.
        if (phase == BridgeBankStagePlan.Phase.REMAINDER) {
            Set<BlockPos> claimed = new HashSet<>();
            // Claims of every group count here, so the remainder is the same whichever group is
            // passed.
            for (BridgeBankStagePlan.Group candidate : groups) {
                for (var claim : candidate.localClaims()) {
                    var write = claim.write();
                    if (!claimed.add(new BlockPos(write.x(), write.y(), write.z()))) {
                        throw new IllegalArgumentException("OVERLAPPING_BRIDGE_BANK_CLAIMS");
                    }
                }
            }
            for (PreparedBlockWrite write : slice.writes()) {
                if (!claimed.contains(new BlockPos(write.x(), write.y(), write.z()))) writes.add(write);
            }
        } else {
            // Other phases take the group's claims for this phase in claim order. A claim whose
            // write is not one of the bound slice writes throws, which also keeps the material
            // lookup below non-null.
            for (var claim : group.claims(phase)) {
                PreparedBlockWrite write = claim.write();
                if (!materials.containsKey(write)) {
                    throw new IllegalArgumentException("BRIDGE_BANK_CLAIM_OUTSIDE_SLICE");
                }
                writes.add(write);
            }
        }
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>(writes.size());
        for (PreparedBlockWrite write : writes) {
            patches.add(patch(slice.dimension(), write, materials.get(write), port, resolver));
        }
        // A null intent means a fresh stage, and the patches are returned without journal checks.
        if (intent != null) {
            Map<BlockPos, BridgeBankStageJournal.Entry> journaled = new HashMap<>();
            for (BridgeBankStageJournal.Entry entry : intent.entries()) {
                // A cell journaled twice throws before the counts are compared.
                if (journaled.put(new BlockPos(entry.x(), entry.y(), entry.z()), entry) != null) {
                    throw new IllegalStateException("DUPLICATE_BRIDGE_BANK_INTENT_CELL");
                }
            }
            // The counts must match before each patch is looked up by its position.
            if (journaled.size() != patches.size()) {
                throw new IllegalStateException("BRIDGE_BANK_INTENT_CELL_COUNT");
            }
            // Each journaled cell targets the patch's replacement and started from the live source,
            // unless it already holds its target.
            for (CurrentChunkWriteTransaction.Patch<BlockState> patch : patches) {
                BridgeBankStageJournal.Entry entry = journaled.get(new BlockPos(patch.x(), patch.y(), patch.z()));
                String target = BridgeBankStageJournal.stateRoot(patch.replacement());
                String expected = BridgeBankStageJournal.stateRoot(patch.expected());
                // && binds tighter than ||, so a journaled original root that differs from the
                // expected state is accepted only when expected already equals target. Example:
                // journal original O and target T; live O gives expected O, which matches the
                // original; live T gives expected T, which equals the target; live X with X not T
                // fails.
                if (entry == null || !entry.targetRootSha256().equals(target)
                        || !entry.originalRootSha256().equals(expected) && !expected.equals(target)) {
                    throw new IllegalStateException("BRIDGE_BANK_INTENT_TARGET_MISMATCH");
                }
            }
        }
        return raw(patches);
    }

    /** The slice-wide final writes left once the tunnel stages ran. */
    static List<CurrentChunkWriteTransaction.Patch> adaptTunnelFinalize(
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port,
            ExactRuntimeStateResolver resolver, TunnelPortalStageJournal.Intent intent) {
        Map<PreparedBlockWrite, ResolvedMaterial> materials = boundMaterials(work, slice);
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>();
        // remainingFinalWrites decides which slice writes are still left; each of them must still
        // be one of the bound slice writes.
        for (PreparedBlockWrite write : TunnelPortalStageJournal.remainingFinalWrites(slice)) {
            ResolvedMaterial material = materials.get(write);
            if (material == null) throw new IllegalArgumentException("TUNNEL_FINAL_WRITE_OUTSIDE_SLICE");
            patches.add(patch(slice.dimension(), write, material, port, resolver));
        }
        // The intent is checked only after every patch is built, so a stale source or a missing
        // replacement throws first.
        requireTunnelIntent(intent, patches);
        return raw(patches);
    }

    /**
     * The temporary seal of the group's bored cells: each bored cell gets the seal state chosen
     * for its original state. A fresh seal needs an admitted source; a resumed one is rebuilt from
     * the original and target roots its intent journaled.
     */
    static List<CurrentChunkWriteTransaction.Patch> adaptTunnelSeal(
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port,
            ExactRuntimeStateResolver resolver, TunnelPortalStageJournal.Intent intent) {
        // Called only for its binding checks; the seal takes no materials from the work.
        boundMaterials(work, slice);
        Map<BlockPos, TunnelPortalStageJournal.Entry> journaled = intent == null ? Map.of() : entries(intent);
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>();
        // Cells keep the order that bore gives them. A seal replacement is derived from an
        // original state root, never from a material.
        for (PreparedTunnelPortalConstructionGroup.Cell cell : TunnelStationTemporarySeal.bore(slice, group)) {
            BlockState live = port.read(cell.x(), cell.y(), cell.z());
            String liveRoot = TunnelPortalStageJournal.stateRoot(live);
            BlockState expected;
            BlockState replacement;
            // A resumed seal takes its target from the journal, not from the resolver: it is
            // rebuilt from the journaled original root. The live cell must still sit at either the
            // original root or the target root.
            if (intent != null) {
                TunnelPortalStageJournal.Entry entry = journaled.get(new BlockPos(cell.x(), cell.y(), cell.z()));
                if (entry == null || !TunnelStationTemporarySeal.exactTransition(entry)) {
                    throw new IllegalStateException("TUNNEL_SEAL_INTENT_CELL_MISSING");
                }
                replacement = TunnelStationTemporarySeal.targetForOriginal(entry.originalStateRootSha256());
                // Either root is accepted, and the live state becomes the expected one, so a cell
                // sealed before the interruption gives a patch whose expected state is already the
                // seal.
                if (liveRoot.equals(entry.targetStateRootSha256())) {
                    expected = live;
                } else if (liveRoot.equals(entry.originalStateRootSha256())) {
                    expected = live;
                } else {
                    throw new IllegalStateException("TUNNEL_SEAL_CELL_CHANGED");
                }
            } else {
                // A fresh seal asks the resolver for the source as if the cell's final material
                // were being excavated there. Exactly one candidate must come back and equal the
                // live state, and the live root then chooses the seal target.
                ExactState source = single(resolver.knownSource(new PreparedBlockWrite(
                        cell.x(), cell.y(), cell.z(), cell.finalMaterial(), WritePhase.EXCAVATE)),
                        "NO_EXACT_TUNNEL_SEAL_SOURCE", resolver, null);
                if (!source.state().equals(live)) throw new IllegalStateException("STALE_TUNNEL_SEAL_SOURCE");
                expected = live;
                replacement = TunnelStationTemporarySeal.targetForOriginal(liveRoot);
            }
            // Every seal patch uses the EXCAVATE phase, whatever the cell's stage.
            patches.add(new CurrentChunkWriteTransaction.Patch<>(slice.dimension(), cell.x(), cell.y(),
                    cell.z(), WritePhase.EXCAVATE, expected, replacement));
        }
        // Only the count is left to check here: every cell already had to be found in the journal
        // above, and entries refuses duplicate cells.
        if (intent != null && journaled.size() != patches.size()) {
            throw new IllegalStateException("TUNNEL_SEAL_INTENT_CELL_COUNT");
        }
        return raw(patches);
    }

    /**
     * One construction stage of one tunnel group: UNDERBUILD and SHELL put down the cells' final
     * material, EXCAVATE opens the natural-closure cells. A cell the group's seal intent sealed is
     * excavated from its seal state.
     */
    static List<CurrentChunkWriteTransaction.Patch> adaptTunnelStage(
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port,
            ExactRuntimeStateResolver resolver, TunnelPortalStageJournal.Phase phase,
            TunnelPortalStageJournal.Intent intent, TunnelPortalStageJournal.Intent sealIntent) {
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(phase, "phase");
        // FINALIZE and SET_SEAL have their own entry points; the EXCAVATE journal phase opens the
        // NATURAL_CLOSURE cells.
        PreparedTunnelPortalConstructionGroup.Stage stage = switch (phase) {
            case UNDERBUILD -> PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD;
            case SHELL -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
            case EXCAVATE -> PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE;
            case FINALIZE, SET_SEAL -> throw new IllegalArgumentException("TUNNEL_PHASE_NOT_A_STAGE");
        };
        Map<PreparedBlockWrite, ResolvedMaterial> materials = boundMaterials(work, slice);
        // Indexes the slice writes by position, so a cell that coincides with a slice write can
        // reuse it.
        Map<BlockPos, PreparedBlockWrite> slicePositions = new HashMap<>();
        for (PreparedBlockWrite write : slice.writes()) {
            slicePositions.put(new BlockPos(write.x(), write.y(), write.z()), write);
        }
        // Without a seal intent, no cell can be accepted from a seal state.
        Map<BlockPos, TunnelPortalStageJournal.Entry> sealed =
                sealIntent == null ? Map.of() : entries(sealIntent);
        List<PreparedTunnelPortalConstructionGroup.Cell> cells = new ArrayList<>();
        for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
            if (cell.stage() == stage) cells.add(cell);
        }
        // Cells are sorted in their natural order, so the patch order does not depend on the
        // group's cell order.
        cells.sort(null);
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>(cells.size());
        Set<BlockPos> seen = new HashSet<>();
        for (PreparedTunnelPortalConstructionGroup.Cell cell : cells) {
            BlockPos position = new BlockPos(cell.x(), cell.y(), cell.z());
            if (!seen.add(position)) throw new IllegalArgumentException("DUPLICATE_TUNNEL_STAGE_CELL");
            PreparedBlockWrite sliceWrite = slicePositions.get(position);
            // The phase is the slice write's own phase when one exists at the cell; otherwise it
            // is EXCAVATE for natural closure and SUPPORT for underbuild and shell.
            WritePhase writePhase = sliceWrite != null ? sliceWrite.phase()
                    : stage == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE
                    ? WritePhase.EXCAVATE : WritePhase.SUPPORT;
            // The slice write is reused only when its slot is the cell's final material; otherwise
            // a write is built from the cell.
            PreparedBlockWrite write = sliceWrite != null && sliceWrite.materialSlot().equals(cell.finalMaterial())
                    ? sliceWrite
                    : new PreparedBlockWrite(cell.x(), cell.y(), cell.z(), cell.finalMaterial(), writePhase);
            ResolvedMaterial material = materials.get(write);
            // If the built write has no bound material, materialFor takes the slot's material from
            // the first authorized write carrying that slot, and throws if none does.
            if (material == null) material = materialFor(work, cell.finalMaterial());
            ExactState target = single(resolver.replacement(material), "NO_EXACT_TUNNEL_REPLACEMENT", resolver, null);
            BlockState live = port.read(cell.x(), cell.y(), cell.z());
            BlockState expected;
            TunnelPortalStageJournal.Entry seal = sealed.get(position);
            // States are accepted in this order: the cell already holds the target, then it holds
            // this group's journaled seal target, then the resolver's single admitted source
            // equals the live state.
            if (live.equals(target.state())) {
                expected = live;
            } else if (seal != null && TunnelStationTemporarySeal.exactTransition(seal)
                    && TunnelPortalStageJournal.stateRoot(live).equals(seal.targetStateRootSha256())) {
                // The temporary seal this group wrote stands in for the natural source.
                expected = live;
            } else {
                // The source query uses the write chosen above, so a built write is checked with
                // the cell's final material and the phase derived for it.
                ExactState source = single(resolver.knownSource(write), "NO_EXACT_TUNNEL_SOURCE", resolver, write);
                if (!source.state().equals(live)) throw new IllegalStateException("STALE_TUNNEL_SOURCE");
                expected = live;
            }
            patches.add(new CurrentChunkWriteTransaction.Patch<>(slice.dimension(), cell.x(), cell.y(),
                    cell.z(), writePhase, expected, target.state()));
        }
        requireTunnelIntent(intent, patches);
        return raw(patches);
    }

    /**
     * The executor and the stage journals take the patches in their raw form; the list is
     * unmodifiable.
     */
    static List<CurrentChunkWriteTransaction.Patch> raw(
            List<CurrentChunkWriteTransaction.Patch<BlockState>> patches) {
        // The copy exposes the list through the raw Patch type, and later changes to the argument
        // list do not reach the result.
        List<CurrentChunkWriteTransaction.Patch> copy = new ArrayList<>(patches);
        return Collections.unmodifiableList(copy);
    }

    /**
     * Parses a canonical state text such as {@code minecraft:oak_slab[type=bottom,waterlogged=false]}
     * and resolves its exact runtime state. Empty for malformed text or an inexact state.
     */
    static Optional<ExactState> exactCanonical(String canonicalState) {
        // Null, empty, or longer than 2048 characters is refused before any parsing.
        if (canonicalState == null || canonicalState.isEmpty() || canonicalState.length() > 2_048) {
            return Optional.empty();
        }
        int start = canonicalState.indexOf('[');
        // Without a bracket, the whole text is the id and the property map is empty.
        if (start < 0) return NativeEvidenceExactRuntimeStateResolver.lookupExact(canonicalState, Map.of());
        // Refuses text with no id before '[', text not ending in ']', and empty brackets. Example:
        // for "a[]", start is 1 and length − 2 is also 1.
        if (start == 0 || !canonicalState.endsWith("]") || start == canonicalState.length() - 2) {
            return Optional.empty();
        }
        // The -1 limit keeps empty trailing pieces, so "a[x=1,]" yields an empty entry that the
        // check below refuses.
        String[] entries = canonicalState.substring(start + 1, canonicalState.length() - 1).split(",", -1);
        // No more than 32 properties are accepted.
        if (entries.length > 32) return Optional.empty();
        TreeMap<String, String> properties = new TreeMap<>();
        for (String entry : entries) {
            int equals = entry.indexOf('=');
            // Each entry needs exactly one '=', a non-empty key and a non-empty value. A repeated
            // key makes putIfAbsent return the earlier value, which refuses the whole text.
            // Example: "b=1,b=2" fails on the second b.
            if (equals <= 0 || equals == entry.length() - 1 || entry.indexOf('=', equals + 1) >= 0
                    || properties.putIfAbsent(entry.substring(0, equals), entry.substring(equals + 1)) != null) {
                return Optional.empty();
            }
        }
        // The id is the text before the first '['; the properties are passed sorted by key.
        return NativeEvidenceExactRuntimeStateResolver.lookupExact(canonicalState.substring(0, start), properties);
    }

    /** The block id part of a canonical state text. */
    static String canonicalId(String canonicalState) {
        // Performs no validation: malformed text simply gives the part before the first '['.
        int start = canonicalState.indexOf('[');
        return start < 0 ? canonicalState : canonicalState.substring(0, start);
    }

    private static CurrentChunkWriteTransaction.Patch<BlockState> patch(String dimension,
            PreparedBlockWrite write, ResolvedMaterial material,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port, ExactRuntimeStateResolver resolver) {
        // A null material means the write is not among the bound slice writes.
        if (material == null) throw new IllegalArgumentException("UNAUTHORIZED_SLICE_WRITE");
        ExactState target = single(resolver.replacement(material), "NO_EXACT_REPLACEMENT", resolver, null);
        BlockState live = port.read(write.x(), write.y(), write.z());
        // Checked before the source lookup, so a cell that is already finished passes even when
        // the resolver would admit no source for it; its patch has equal expected and replacement
        // states.
        if (live.equals(target.state())) {
            return new CurrentChunkWriteTransaction.Patch<>(dimension, write.x(), write.y(), write.z(),
                    write.phase(), live, live);
        }
        ExactState source = single(resolver.knownSource(write), "NO_EXACT_SOURCE", resolver, write);
        // The admitted source must be the very state now in the world; the failure message names
        // the cell.
        if (!source.state().equals(live)) {
            throw new IllegalStateException("STALE_NATIVE_SOURCE:" + write.x() + "," + write.y() + "," + write.z());
        }
        return new CurrentChunkWriteTransaction.Patch<>(dimension, write.x(), write.y(), write.z(),
                write.phase(), source.state(), target.state());
    }

    private static ExactState single(List<ExactState> candidates, String failure,
            ExactRuntimeStateResolver resolver, PreparedBlockWrite write) {
        // No candidate, several candidates, or a null sole candidate all fail with the given code.
        // When a write is given, the message gains its coordinates and, for
        // NativeEvidenceExactRuntimeStateResolver, that resolver's source failure detail, e.g.
        // NO_EXACT_SOURCE:10,64,-3;…
        if (candidates == null || candidates.size() != 1 || candidates.get(0) == null) {
            String detail = write == null ? "" : ":" + write.x() + "," + write.y() + "," + write.z()
                    + (resolver instanceof NativeEvidenceExactRuntimeStateResolver exact
                    ? ";" + exact.sourceFailureDetail(write) : "");
            throw new IllegalStateException(failure + detail);
        }
        return candidates.get(0);
    }

    /**
     * The work must be authorized for this very slice, write for write in slice order. The result
     * maps each slice write to its material; repeated cells are refused.
     */
    private static Map<PreparedBlockWrite, ResolvedMaterial> boundMaterials(AuthorizedChunkWork work,
            PreparedChunkSlice slice) {
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(slice, "slice");
        // The slice root and write count must match first; the per-index check below then makes
        // the work's writes equal the slice's writes, in order.
        if (!work.sliceRootSha256().equals(slice.rootSha256()) || work.writes().size() != slice.writes().size()) {
            throw new IllegalArgumentException("MISBOUND_AUTHORIZED_CHUNK_WORK");
        }
        Map<PreparedBlockWrite, ResolvedMaterial> materials = new HashMap<>();
        Set<BlockPos> cells = new HashSet<>();
        for (int index = 0; index < slice.writes().size(); index++) {
            AuthorizedChunkWork.ResolvedWrite resolved = work.writes().get(index);
            PreparedBlockWrite write = slice.writes().get(index);
            // A second write at a position already used throws, even if its material or phase
            // differs.
            if (!resolved.write().equals(write) || !cells.add(new BlockPos(write.x(), write.y(), write.z()))) {
                throw new IllegalArgumentException("MISBOUND_AUTHORIZED_CHUNK_WORK");
            }
            // Keys are whole writes, so a lookup needs the exact write, not just its position.
            materials.put(write, resolved.material());
        }
        return materials;
    }

    /** The verified material the work resolved for a palette slot. */
    private static ResolvedMaterial materialFor(AuthorizedChunkWork work, MaterialSlot slot) {
        for (AuthorizedChunkWork.ResolvedWrite resolved : work.writes()) {
            // The first authorized write whose material has this slot wins.
            if (resolved.material().materialSlot().equals(slot)) return resolved.material();
        }
        throw new IllegalArgumentException("TUNNEL_MATERIAL_NOT_AUTHORIZED");
    }

    private static Map<BlockPos, TunnelPortalStageJournal.Entry> entries(TunnelPortalStageJournal.Intent intent) {
        Map<BlockPos, TunnelPortalStageJournal.Entry> result = new HashMap<>();
        for (TunnelPortalStageJournal.Entry entry : intent.entries()) {
            // A repeated cell throws instead of letting a later entry silently replace an earlier
            // one.
            if (result.put(new BlockPos(entry.x(), entry.y(), entry.z()), entry) != null) {
                throw new IllegalStateException("DUPLICATE_TUNNEL_INTENT_CELL");
            }
        }
        return result;
    }

    /**
     * A resumed tunnel stage must journal exactly these cells, each with the patch's target root and
     * an original root that is either the live source or, once written, the target.
     */
    private static void requireTunnelIntent(TunnelPortalStageJournal.Intent intent,
            List<CurrentChunkWriteTransaction.Patch<BlockState>> patches) {
        if (intent == null) return;
        Map<BlockPos, TunnelPortalStageJournal.Entry> journaled = entries(intent);
        if (journaled.size() != patches.size()) throw new IllegalStateException("TUNNEL_INTENT_CELL_COUNT");
        for (CurrentChunkWriteTransaction.Patch<BlockState> patch : patches) {
            TunnelPortalStageJournal.Entry entry = journaled.get(new BlockPos(patch.x(), patch.y(), patch.z()));
            String target = TunnelPortalStageJournal.stateRoot(patch.replacement());
            String expected = TunnelPortalStageJournal.stateRoot(patch.expected());
            // Same rule as the bridge-bank intent check: && binds tighter than ||, so a mismatched
            // original root is tolerated only when the expected state already equals the target.
            if (entry == null || !entry.targetStateRootSha256().equals(target)
                    || !entry.originalStateRootSha256().equals(expected) && !expected.equals(target)) {
                throw new IllegalStateException("TUNNEL_INTENT_TARGET_MISMATCH");
            }
        }
    }
}
