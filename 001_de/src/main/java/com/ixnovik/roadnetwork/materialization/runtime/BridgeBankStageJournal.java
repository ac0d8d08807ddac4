/*
 * Keeps two kinds of durable record for bridge bank groups. The first is a write-once issuance
 * receipt under the world's data path, created only when the chunk is first generated. The second
 * is a set of per-phase stage intents published through the shared StageIntentJournal. Every entry
 * point first runs applicable, which ties the level, chunk, marker, work package and group
 * together. All failures, IO errors included, come back as false or empty instead of an exception.
 * A caller builds an Intent with intent, publishes it with prepare before writing, and later
 * reopens it and calls reconcileCurrentChunk to learn how far the writes got.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * Durable records of the bridge bank stages of one chunk: a write-once issuance receipt per bank
 * group, published when the chunk is first generated, and a write-ahead intent per group and
 * phase, published before the stage writes and reconciled against the live chunk afterwards.
 * CLEARANCE and REMAINDER are journaled under the chunk's first group.
 */
final class BridgeBankStageJournal {
    private static final int MAGIC = 1112687409;
    private static final String ISSUANCE_DIRECTORY = "b7_roads/bridge_bank_issuance/v1";
    private static final String STAGE_DIRECTORY = "b7_roads/bridge_bank_stages/v1";
    /**
     * A single journal instance serves every bridge bank stage. It is configured with this class's
     * magic, stage directory, two hash domains, the Phase values and the Entry and Intent
     * constructors, so publishing, reopening and hashing all use the same settings.
     */
    private static final StageIntentJournal<BridgeBankStagePlan.Phase, Entry, Intent> JOURNAL =
            new StageIntentJournal<>(MAGIC, STAGE_DIRECTORY, "dtc-road-network:bridge-bank-stage-address:v1",
                    "dtc-road-network:bridge-bank-stage-intent:v1", "BRIDGE_BANK_STAGE_JOURNAL",
                    BridgeBankStagePlan.Phase.values(), Entry::new, Intent::new);

    private BridgeBankStageJournal() {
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
    record Entry(int x, int y, int z, String originalRootSha256, String targetRootSha256)
            implements StageIntentJournal.Cell {
        Entry {
            // Both roots must pass CanonicalSha256.isSha256; any other string throws instead of
            // producing an entry.
            if (!CanonicalSha256.isSha256(originalRootSha256) || !CanonicalSha256.isSha256(targetRootSha256)) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_ENTRY_ROOT");
            }
        }
    }

    /** The intent of one stage of one bank group in the marker's chunk. */
    record Intent(DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256,
            BridgeBankStagePlan.Phase phase, List<Entry> entries)
            implements StageIntentJournal.Stage<BridgeBankStagePlan.Phase, Entry> {
        Intent {
            // The entries are replaced by what the shared checker returns for the BRIDGE_BANK
            // label, the marker, the group root and the phase.
            entries = StageIntentJournal.checkedEntries("BRIDGE_BANK", marker, groupRootSha256, phase, entries);
        }

        @Override
        public String rootSha256() {
            // The root is computed by the shared journal, so every intent is hashed under the
            // journal's configured intent domain.
            return JOURNAL.root(this);
        }
    }

    /** Root of a block state, the same as the tunnel stage journal's. */
    static String stateRoot(BlockState state) {
        return StageIntentJournal.stateRoot(state);
    }

    /** Builds the intent of these patches, in order: expected state as original, replacement as target. */
    @SuppressWarnings("rawtypes")
    static Intent intent(DeferredCurrentChunkMarkerCodec.Marker marker, BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase, List<? extends CurrentChunkWriteTransaction.Patch> patches) {
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(patches, "patches");
        List<Entry> entries = new ArrayList<>(patches.size());
        for (CurrentChunkWriteTransaction.Patch patch : patches) {
            // Every patch must be in the marker's dimension; a single foreign patch rejects the
            // whole list.
            if (!patch.dimension().equals(marker.dimension())) {
                throw new IllegalArgumentException("FOREIGN_BRIDGE_BANK_PATCH");
            }
            // Each entry keeps the patch's position, its expected state's root as original and its
            // replacement's root as target, in patch order. This lets matchesTargetPatches and the
            // reconciliation compare against the same sequence later. The casts throw
            // ClassCastException if a patch carries something other than a BlockState.
            entries.add(new Entry(patch.x(), patch.y(), patch.z(),
                    stateRoot((BlockState) patch.expected()), stateRoot((BlockState) patch.replacement())));
        }
        return new Intent(marker, group.groupRootSha256(), phase, entries);
    }

    /** Issues the group's receipt while its chunk is being generated for the first time. */
    static boolean issueAtFirstGeneration(ChunkEvent.Load event, ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkWorkPackage work,
            BridgeBankStagePlan.Group group) {
        try {
            // Only a load event that reports a new chunk, for this very chunk object, may issue a
            // receipt; loading an existing chunk returns false, so receipts come into being only
            // at first generation.
            if (event == null || !event.isNewChunk() || event.getChunk() != chunk
                    || !applicable(level, chunk, marker, work, group)) {
                return false;
            }
            // The directory is requested with true here and with false in reopenIssue; apart from
            // the write and read calls, this is the only difference between the two paths.
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), ISSUANCE_DIRECTORY, true);
            String root = receiptRoot(marker, work.slice(), group);
            // The file name and the file content both derive from the receipt root, so a different
            // marker, slice or group leads to a different file.
            return TunnelPortalGroupIssuanceStore.writeOnce(directory, root + ".issued-v1.bin",
                    TunnelPortalGroupIssuanceStore.receiptBytes(root));
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    /** Whether the group's receipt exists and is exactly the one issued for this marker and slice. */
    static boolean reopenIssue(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkWorkPackage work,
            BridgeBankStagePlan.Group group) {
        try {
            if (!applicable(level, chunk, marker, work, group)) {
                return false;
            }
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), ISSUANCE_DIRECTORY, false);
            String root = receiptRoot(marker, work.slice(), group);
            // Returns true only when the stored bytes equal the receipt bytes for the current
            // marker, slice and group roots; a receipt issued for another slice or marker
            // therefore does not reopen.
            return TunnelPortalGroupIssuanceStore.readExact(directory, root + ".issued-v1.bin",
                    TunnelPortalGroupIssuanceStore.receiptBytes(root));
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    /**
     * Publishes the intent once for its marker, group and phase. An intent already published
     * there counts only when it is byte for byte this one.
     */
    static boolean prepare(ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkWorkPackage work, BridgeBankStagePlan.Group group, Intent intent) {
        try {
            // A null intent or a context that fails applicable publishes nothing; otherwise the
            // group root keys the journal record next to the marker.
            return intent != null && applicable(level, chunk, marker, work, group)
                    && JOURNAL.publish(level, marker, group.groupRootSha256(), intent);
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    /** The intent published for this marker, group and phase; empty if none or unreadable. */
    static Optional<Intent> reopen(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkWorkPackage work,
            BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase) {
        try {
            if (phase == null || !applicable(level, chunk, marker, work, group)) {
                return Optional.empty();
            }
            // The phase selects which of the group's stage intents is read.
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
        // Maps the shared journal's result onto this enum by constant name, so the two enums must
        // keep the same four names or valueOf throws.
        return Reconciliation.valueOf(StageIntentJournal.reconcileCurrentChunk(chunk, intent).name());
    }

    private static boolean applicable(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkWorkPackage work,
            BridgeBankStagePlan.Group group) {
        // Rejects a chunk whose m_62953_ is not this level, and a level whose m_7654_ is null,
        // before any data path is built from them.
        if (level == null || chunk == null || marker == null || work == null || group == null
                || level.m_7654_() == null || chunk.m_62953_() != level) {
            return false;
        }
        PreparedChunkSlice slice = work.slice();
        // Besides the marker check, the group must have been derived for the same dimension and
        // the same local chunk as the work slice.
        return TunnelPortalGroupIssuanceStore.markerFor(marker, slice, chunk)
                && group.dimension().equals(slice.dimension())
                && group.localChunk().equals(slice.chunk());
    }

    private static String receiptRoot(DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            BridgeBankStagePlan.Group group) {
        // Hashes the marker root, the slice root and the group root, in that order, under the
        // issuance domain.
        return new CanonicalSha256("dtc-road-network:bridge-bank-group-issuance:v1")
                .put(marker.rootSha256()).put(slice.rootSha256()).put(group.groupRootSha256())
                .finish();
    }
}
