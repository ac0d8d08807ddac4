/*
 * Runs the per-group construction stages of a tunnel chunk through one shared StageIntentJournal.
 * intent() builds a stage intent, prepare() publishes it, reopen() reads it back, and the
 * reconcile methods compare it with the live chunk to classify the stage. Every level-facing call
 * first passes applicable(), which ties level, chunk, marker, slice and group together and reuses
 * the issuance store's marker check. Seal reconciliation reads SET_SEAL and EXCAVATE together,
 * because excavation may already have replaced sealed cells. remainingFinalWrites splits slice
 * writes between tunnel stages, bridge bank stages and FINALIZE.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Write-ahead journal of the tunnel portal construction stages of one chunk. Before a stage
 * writes, its intent (every cell with the state root it holds now and the one it gets) is
 * published once per marker, group and phase; a later call reopens it and reconciles it against
 * the live chunk, so an interrupted stage resumes instead of starting over. Also holds the split of
 * a tunnel slice's final writes into the stages.
 */
final class TunnelPortalStageJournal {
    private static final int MAGIC = 1414746929;
    private static final String DIRECTORY = "b7_roads/tunnel_portal_stages/v1";
    /**
     * One journal instance for all tunnel stages, built from this file's constants, the phase list
     * and the record constructors it creates entries and intents with.
     */
    private static final StageIntentJournal<Phase, Entry, Intent> JOURNAL = new StageIntentJournal<>(MAGIC,
            DIRECTORY, "dtc-road-network:tunnel-portal-stage-address:v1",
            "dtc-road-network:tunnel-portal-stage-intent:v1", "TUNNEL_STAGE_JOURNAL", Phase.values(),
            Entry::new, Intent::new);

    private TunnelPortalStageJournal() {
    }

    /** Tunnel stages in execution order; FINALIZE is slice-wide. */
    enum Phase {
        /**
         * Phase.values() is handed to the journal, so reordering or inserting a constant changes
         * what the journal receives.
         */
        UNDERBUILD,
        SHELL,
        FINALIZE,
        SET_SEAL,
        EXCAVATE
    }

    /** How a journaled intent stands against the live chunk. */
    enum Reconciliation {
        /** Every changing cell still holds its original state. */
        UNTOUCHED,
        /** Some changing cells hold their target, the others their original. */
        PARTIAL,
        /** Every cell holds its target. */
        COMPLETE,
        /** A cell holds neither its original nor its target. */
        CONFLICT
    }

    /** One journaled cell: its position and the roots of its original and target states. */
    record Entry(int x, int y, int z, String originalStateRootSha256, String targetStateRootSha256)
            implements StageIntentJournal.Cell {
        Entry {
            // A malformed root throws at construction, so every existing Entry can be compared
            // directly against stateRoot output.
            if (!CanonicalSha256.isSha256(originalStateRootSha256)
                    || !CanonicalSha256.isSha256(targetStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_ENTRY_ROOT");
            }
        }

        @Override
        public String originalRootSha256() {
            return originalStateRootSha256;
        }

        @Override
        public String targetRootSha256() {
            return targetStateRootSha256;
        }
    }

    /** The intent of one stage of one group in the marker's chunk. */
    record Intent(DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256, Phase phase,
            List<Entry> entries) implements StageIntentJournal.Stage<Phase, Entry> {
        Intent {
            // The record stores whatever the shared check returns, not necessarily the list that
            // was passed in.
            entries = StageIntentJournal.checkedEntries("TUNNEL_STAGE", marker, groupRootSha256, phase, entries);
        }

        @Override
        public String rootSha256() {
            // Computed by the shared journal on each call; nothing is cached in the record.
            return JOURNAL.root(this);
        }
    }

    /** Root of a block state, shared by the stage journals: same root exactly for the same state. */
    static String stateRoot(BlockState state) {
        return StageIntentJournal.stateRoot(state);
    }

    static Intent intent(DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedTunnelPortalConstructionGroup group, Phase phase, List<Entry> entries) {
        // Only the group is checked here because its root is read; the remaining arguments go to
        // Intent's constructor and its shared check.
        Objects.requireNonNull(group, "group");
        return new Intent(marker, group.groupRootSha256(), phase, entries);
    }

    /**
     * Publishes the intent once for its marker, group and phase. An intent already published
     * there counts only when it is byte for byte this one.
     */
    static boolean prepare(ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice, PreparedTunnelPortalConstructionGroup group, Intent intent) {
        try {
            // Short-circuits, so a null intent or a mismatched chunk never reaches the disk; I/O
            // and runtime failures become false just like a refusal.
            return intent != null && applicable(level, chunk, marker, slice, group)
                    && JOURNAL.publish(level, marker, group.groupRootSha256(), intent);
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    /** The intent published for this marker, group and phase; empty if none or unreadable. */
    static Optional<Intent> reopen(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group, Phase phase) {
        try {
            if (phase == null || !applicable(level, chunk, marker, slice, group)) {
                return Optional.empty();
            }
            // Reading is keyed by marker, group root and phase; any failure to read comes back as
            // empty.
            return JOURNAL.reopen(level, marker, group.groupRootSha256(), phase);
        } catch (IOException | RuntimeException refused) {
            return Optional.empty();
        }
    }

    /** Whether the intent names exactly these patches, in order (the stage journals' shared check). */
    @SuppressWarnings("rawtypes")
    static boolean matchesTargetPatches(Intent intent,
            List<? extends CurrentChunkWriteTransaction.Patch> patches) {
        return StageIntentJournal.matchesTargetPatches(intent, patches);
    }

    /** Reconciles the intent against the chunk's current blocks. */
    static Reconciliation reconcileCurrentChunk(LevelChunk chunk, Intent intent) {
        // The shared standing is mapped by constant name through of().
        return of(StageIntentJournal.reconcileCurrentChunk(chunk, intent));
    }

    /**
     * Reconciles the group's seal from its history: a sealed cell counts as done while it holds
     * the seal, and also once the group's excavation journal took it from the seal to its own
     * target. A seal entry outside the group's bore, or not an exact seal transition, conflicts.
     */
    static Reconciliation reconcileSealHistory(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group) {
        try {
            // A chunk or group that fails the applicability check reports CONFLICT, not UNTOUCHED,
            // since nothing about it can be compared.
            if (!applicable(level, chunk, marker, slice, group)) {
                return Reconciliation.CONFLICT;
            }
            Intent seal = reopen(level, chunk, marker, slice, group, Phase.SET_SEAL).orElse(null);
            // No published seal intent means the seal stage has not started.
            if (seal == null) {
                return Reconciliation.UNTOUCHED;
            }
            Set<BlockPos> bore = new HashSet<>();
            for (PreparedTunnelPortalConstructionGroup.Cell cell : TunnelStationTemporarySeal.bore(slice, group)) {
                bore.add(new BlockPos(cell.x(), cell.y(), cell.z()));
            }
            Map<BlockPos, Entry> excavated = new HashMap<>();
            // The excavation intent is optional; without it the second branch below never applies.
            Intent excavate = reopen(level, chunk, marker, slice, group, Phase.EXCAVATE).orElse(null);
            if (excavate != null) {
                for (Entry entry : excavate.entries()) {
                    excavated.put(new BlockPos(entry.x(), entry.y(), entry.z()), entry);
                }
            }
            int done = 0;
            int untouched = 0;
            for (Entry entry : seal.entries()) {
                BlockPos position = new BlockPos(entry.x(), entry.y(), entry.z());
                // Every seal entry must lie in the group's bore and be an exact seal transition;
                // one bad entry makes the whole history CONFLICT.
                if (!bore.contains(position) || !TunnelStationTemporarySeal.exactTransition(entry)) {
                    return Reconciliation.CONFLICT;
                }
                String current = stateRoot(chunk.m_8055_(position));
                Entry next = excavated.get(position);
                // Target is tested before original, so a cell matching both counts as done.
                // Example: seal entry S→T and excavate entry T→A. A cell now at A is done through
                // the second branch, a cell at S is untouched, and any other root conflicts and
                // ends the loop.
                if (current.equals(entry.targetStateRootSha256())) {
                    done++;
                } else if (next != null
                        && next.originalStateRootSha256().equals(entry.targetStateRootSha256())
                        && current.equals(next.targetStateRootSha256())) {
                    // Sealed first, then excavated from the seal.
                    done++;
                } else if (current.equals(entry.originalStateRootSha256())) {
                    untouched++;
                } else {
                    return Reconciliation.CONFLICT;
                }
            }
            // Conflicts return early, so the shared fold only ever sees the done and untouched
            // counts.
            return of(StageIntentJournal.fold(done, untouched));
        } catch (RuntimeException unreadable) {
            // Unreadable chunk state or a failing bore lookup reads as CONFLICT.
            return Reconciliation.CONFLICT;
        }
    }

    /**
     * True for the excavation intent of a V9 forefield group whose natural-closure cells are all
     * air already and stay air: every entry goes from air to air, and the entries are exactly the
     * group's local natural-closure cells, each with an excavated-air final material.
     */
    static boolean exactV9ForefieldAirNoWrite(PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group, Intent intent) {
        try {
            // Refuses unless the group is a V9 station partition and the intent is for EXCAVATE.
            // The intent must also name this group, and its marker must point at this slice's
            // chunk and root.
            if (slice == null || group == null || intent == null || !group.stationPartitionV9()
                    || intent.phase() != Phase.EXCAVATE
                    || !intent.groupRootSha256().equals(group.groupRootSha256())
                    || !group.localChunk().equals(slice.chunk())
                    || intent.marker().chunkX() != slice.chunk().x()
                    || intent.marker().chunkZ() != slice.chunk().z()
                    || !intent.marker().chunkSliceRootSha256().equals(slice.rootSha256())) {
                return false;
            }
            // The root that every entry must carry on both sides.
            String air = stateRoot(Blocks.f_50016_.m_49966_());
            Set<BlockPos> closure = new HashSet<>();
            for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                // Only NATURAL_CLOSURE cells count; each must end as EXCAVATED_AIR and appear
                // once.
                if (cell.stage() != PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) continue;
                if (cell.finalMaterial().role() != MaterialRole.EXCAVATED_AIR
                        || !closure.add(new BlockPos(cell.x(), cell.y(), cell.z()))) {
                    return false;
                }
            }
            Set<BlockPos> journaled = new HashSet<>();
            for (Entry entry : intent.entries()) {
                // Any entry that changes a block, or starts from another state, disqualifies the
                // intent.
                if (!air.equals(entry.originalStateRootSha256()) || !air.equals(entry.targetStateRootSha256())) {
                    return false;
                }
                journaled.add(new BlockPos(entry.x(), entry.y(), entry.z()));
            }
            // Set equality allows no missing and no extra closure cell; an empty closure is
            // refused, so an empty intent cannot pass as complete.
            return !closure.isEmpty() && journaled.equals(closure);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Completes a V9 forefield no-write intent from the chunk alone: every journaled cell must
     * still be air, dry and without a block entity. Anything else conflicts.
     */
    static Reconciliation reconcileV9ForefieldNoWrite(LevelChunk chunk, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group, Intent intent) {
        // The result is only COMPLETE or CONFLICT, because a no-write intent has no intermediate
        // standing.
        if (chunk == null || !exactV9ForefieldAirNoWrite(slice, group, intent)
                || !StageIntentJournal.inMarkerChunk(chunk, intent.marker())) {
            return Reconciliation.CONFLICT;
        }
        try {
            for (Entry entry : intent.entries()) {
                BlockPos position = new BlockPos(entry.x(), entry.y(), entry.z());
                BlockState state = chunk.m_8055_(position);
                // Besides the state checks, the position must be absent from the chunk's position
                // set and have no block entity, and its root must still equal the entry's target.
                if (!state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()
                        || chunk.m_5928_().contains(position) || chunk.m_8049_(position) != null
                        || !stateRoot(state).equals(entry.targetStateRootSha256())) {
                    return Reconciliation.CONFLICT;
                }
            }
            return Reconciliation.COMPLETE;
        } catch (RuntimeException unreadable) {
            return Reconciliation.CONFLICT;
        }
    }

    /**
     * The slice writes the FINALIZE stage puts down: every write that is neither a cell of a
     * tunnel group nor a bridge bank write, in slice order. Throws when a tunnel cell has no slice
     * write of its final material, a cell belongs to two groups, or a bank write is a tunnel cell.
     */
    static List<PreparedBlockWrite> remainingFinalWrites(PreparedChunkSlice slice) {
        Objects.requireNonNull(slice, "slice");
        // Writes are indexed by position; a second write to the same position throws, so the later
        // lookups are unambiguous.
        Map<BlockPos, PreparedBlockWrite> writes = new HashMap<>();
        for (PreparedBlockWrite write : slice.writes()) {
            if (writes.put(new BlockPos(write.x(), write.y(), write.z()), write) != null) {
                throw new IllegalArgumentException("DUPLICATE_SLICE_WRITE_POSITION");
            }
        }
        Set<BlockPos> staged = new HashSet<>();
        for (PreparedTunnelPortalConstructionGroup group : slice.tunnelConstructionGroups()) {
            for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                BlockPos position = new BlockPos(cell.x(), cell.y(), cell.z());
                PreparedBlockWrite write = writes.get(position);
                // Each tunnel cell must be covered by a slice write of exactly its final material
                // slot.
                if (write == null || !write.materialSlot().equals(cell.finalMaterial())) {
                    throw new IllegalArgumentException("UNBOUND_TUNNEL_STAGE_CELL");
                }
                if (!staged.add(position)) {
                    throw new IllegalArgumentException("DUPLICATE_TUNNEL_STAGE_CELL");
                }
            }
        }
        Set<BlockPos> banks = new HashSet<>();
        // A bank write on a tunnel cell would be put down by two stages, so it throws.
        for (PreparedBlockWrite write : bridgeBankFinalWrites(slice)) {
            BlockPos position = new BlockPos(write.x(), write.y(), write.z());
            if (staged.contains(position)) {
                throw new IllegalArgumentException("TUNNEL_BRIDGE_BANK_OVERLAP");
            }
            banks.add(position);
        }
        List<PreparedBlockWrite> remaining = new ArrayList<>();
        // The second pass over slice.writes keeps slice order. Example: writes A (tunnel cell), B
        // (bank write) and C give [C].
        for (PreparedBlockWrite write : slice.writes()) {
            BlockPos position = new BlockPos(write.x(), write.y(), write.z());
            if (!staged.contains(position) && !banks.contains(position)) {
                remaining.add(write);
            }
        }
        return List.copyOf(remaining);
    }

    /** The slice writes that bridge bank stages put down, in slice order. */
    static List<PreparedBlockWrite> bridgeBankFinalWrites(PreparedChunkSlice slice) {
        return BridgeBankStagePlan.bankWrites(Objects.requireNonNull(slice, "slice"));
    }

    private static Reconciliation of(StageIntentJournal.Standing standing) {
        // Relies on StageIntentJournal.Standing and Reconciliation sharing constant names; an
        // unmatched name throws IllegalArgumentException.
        return Reconciliation.valueOf(standing.name());
    }

    private static boolean applicable(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group) {
        // contains compares with equals, unlike the plan verifier's identity check.
        // level.m_7654_() must be non-null, since the issuance store derives the data path from
        // it.
        return level != null && chunk != null && marker != null && slice != null && group != null
                && level.m_7654_() != null && chunk.m_62953_() == level
                && TunnelPortalGroupIssuanceStore.markerFor(marker, slice, chunk)
                && group.localChunk().equals(slice.chunk())
                && slice.tunnelConstructionGroups().contains(group);
    }
}
