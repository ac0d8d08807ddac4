package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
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
    record Entry(int x, int y, int z, String originalRootSha256, String targetRootSha256) {
        Entry {
            if (!CanonicalSha256.isSha256(originalRootSha256) || !CanonicalSha256.isSha256(targetRootSha256)) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_ENTRY_ROOT");
            }
        }
    }

    /** The intent of one stage of one bank group in the marker's chunk. */
    record Intent(DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256,
            BridgeBankStagePlan.Phase phase, List<Entry> entries) {
        Intent {
            Objects.requireNonNull(marker, "marker");
            Objects.requireNonNull(phase, "phase");
            if (!CanonicalSha256.isSha256(groupRootSha256)) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_GROUP_ROOT");
            }
            entries = List.copyOf(entries);
            if (entries.isEmpty() || entries.size() > CurrentChunkWriteTransaction.MAX_PATCHES) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_ENTRY_COUNT");
            }
            Set<BlockPos> positions = new HashSet<>();
            for (Entry entry : entries) {
                if (Math.floorDiv(entry.x(), 16) != marker.chunkX()
                        || Math.floorDiv(entry.z(), 16) != marker.chunkZ()
                        || !positions.add(new BlockPos(entry.x(), entry.y(), entry.z()))) {
                    throw new IllegalArgumentException("INVALID_BRIDGE_BANK_ENTRY");
                }
            }
        }

        String rootSha256() {
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:bridge-bank-stage-intent:v1")
                    .put(marker.rootSha256()).put(groupRootSha256).put(phase).put(entries.size());
            for (Entry entry : entries) {
                root.put(entry.x()).put(entry.y()).put(entry.z())
                        .put(entry.originalRootSha256()).put(entry.targetRootSha256());
            }
            return root.finish();
        }
    }

    /** Root of a block state, the same as the tunnel stage journal's. */
    static String stateRoot(BlockState state) {
        return TunnelPortalStageJournal.stateRoot(state);
    }

    /** Builds the intent of these patches, in order: expected state as original, replacement as target. */
    @SuppressWarnings("rawtypes")
    static Intent intent(DeferredCurrentChunkMarkerCodec.Marker marker, BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase, List<? extends CurrentChunkWriteTransaction.Patch> patches) {
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(patches, "patches");
        List<Entry> entries = new ArrayList<>(patches.size());
        for (CurrentChunkWriteTransaction.Patch patch : patches) {
            if (!patch.dimension().equals(marker.dimension())) {
                throw new IllegalArgumentException("FOREIGN_BRIDGE_BANK_PATCH");
            }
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
            if (event == null || !event.isNewChunk() || event.getChunk() != chunk
                    || !applicable(level, chunk, marker, work, group)) {
                return false;
            }
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), ISSUANCE_DIRECTORY, true);
            String root = receiptRoot(marker, work.slice(), group);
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
            if (intent == null || !applicable(level, chunk, marker, work, group)
                    || !intent.marker().equals(marker)
                    || !intent.groupRootSha256().equals(group.groupRootSha256())) {
                return false;
            }
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), STAGE_DIRECTORY, true);
            return TunnelPortalGroupIssuanceStore.writeOnce(directory,
                    name(marker, group, intent.phase()), encode(intent));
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
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), STAGE_DIRECTORY, false);
            byte[] bytes = TunnelPortalStageJournal.readBounded(directory, name(marker, group, phase),
                    TunnelPortalStageJournal.MAX_BYTES);
            if (bytes == null) {
                return Optional.empty();
            }
            Intent intent = decode(bytes);
            return intent.marker().equals(marker)
                    && intent.groupRootSha256().equals(group.groupRootSha256())
                    && intent.phase() == phase ? Optional.of(intent) : Optional.empty();
        } catch (IOException | RuntimeException refused) {
            return Optional.empty();
        }
    }

    /**
     * Whether the intent names exactly these patches, in order: same cells, the expected state's
     * root as original and the replacement's root as target.
     */
    @SuppressWarnings("rawtypes")
    static boolean matchesTargetPatches(Intent intent,
            List<? extends CurrentChunkWriteTransaction.Patch> patches) {
        if (intent == null || patches == null || intent.entries().size() != patches.size()) {
            return false;
        }
        try {
            for (int index = 0; index < patches.size(); index++) {
                CurrentChunkWriteTransaction.Patch patch = patches.get(index);
                Entry entry = intent.entries().get(index);
                if (patch == null || patch.x() != entry.x() || patch.y() != entry.y()
                        || patch.z() != entry.z()
                        || !patch.dimension().equals(intent.marker().dimension())
                        || !stateRoot((BlockState) patch.expected()).equals(entry.originalRootSha256())
                        || !stateRoot((BlockState) patch.replacement()).equals(entry.targetRootSha256())) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException mismatch) {
            return false;
        }
    }

    /** Reconciles the intent against the chunk's current blocks. */
    static Reconciliation reconcileCurrentChunk(LevelChunk chunk, Intent intent) {
        if (chunk == null || intent == null
                || !TunnelPortalStageJournal.inMarkerChunk(chunk, intent.marker())) {
            return Reconciliation.CONFLICT;
        }
        try {
            int done = 0;
            int untouched = 0;
            for (Entry entry : intent.entries()) {
                String current = stateRoot(chunk.m_8055_(new BlockPos(entry.x(), entry.y(), entry.z())));
                boolean changing = !entry.originalRootSha256().equals(entry.targetRootSha256());
                if (current.equals(entry.targetRootSha256())) {
                    if (changing) done++;
                } else if (current.equals(entry.originalRootSha256())) {
                    untouched++;
                } else {
                    return Reconciliation.CONFLICT;
                }
            }
            if (untouched == 0) return Reconciliation.COMPLETE;
            return done == 0 ? Reconciliation.UNTOUCHED : Reconciliation.PARTIAL;
        } catch (RuntimeException unreadable) {
            return Reconciliation.CONFLICT;
        }
    }

    private static boolean applicable(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkWorkPackage work,
            BridgeBankStagePlan.Group group) {
        if (level == null || chunk == null || marker == null || work == null || group == null
                || level.m_7654_() == null || chunk.m_62953_() != level) {
            return false;
        }
        PreparedChunkSlice slice = work.slice();
        return TunnelPortalGroupIssuanceStore.markerFor(marker, slice, chunk)
                && group.dimension().equals(slice.dimension())
                && group.localChunk().equals(slice.chunk());
    }

    private static String receiptRoot(DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            BridgeBankStagePlan.Group group) {
        return new CanonicalSha256("dtc-road-network:bridge-bank-group-issuance:v1")
                .put(marker.rootSha256()).put(slice.rootSha256()).put(group.groupRootSha256())
                .finish();
    }

    /** File name of a stage: one per marker, group and phase. */
    private static String name(DeferredCurrentChunkMarkerCodec.Marker marker, BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase) {
        return new CanonicalSha256("dtc-road-network:bridge-bank-stage-address:v1")
                .put(marker.rootSha256()).put(group.groupRootSha256()).put(phase).finish() + ".stage-v1.bin";
    }

    static byte[] encode(Intent intent) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeInt(MAGIC);
            DeferredCurrentChunkMarkerCodec.write(intent.marker(), out);
            TunnelPortalStageJournal.writeRoot(out, intent.groupRootSha256());
            out.writeByte(intent.phase().ordinal());
            out.writeInt(intent.entries().size());
            for (Entry entry : intent.entries()) {
                out.writeInt(entry.x());
                out.writeInt(entry.y());
                out.writeInt(entry.z());
                TunnelPortalStageJournal.writeRoot(out, entry.originalRootSha256());
                TunnelPortalStageJournal.writeRoot(out, entry.targetRootSha256());
            }
            TunnelPortalStageJournal.writeRoot(out, intent.rootSha256());
        }
        if (raw.size() > TunnelPortalStageJournal.MAX_BYTES) {
            throw new IOException("BRIDGE_BANK_STAGE_JOURNAL_SIZE");
        }
        return raw.toByteArray();
    }

    static Intent decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > TunnelPortalStageJournal.MAX_BYTES) {
            throw new IOException("BRIDGE_BANK_STAGE_JOURNAL_SIZE");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("BRIDGE_BANK_STAGE_JOURNAL_VERSION");
            }
            DeferredCurrentChunkMarkerCodec.Marker marker = DeferredCurrentChunkMarkerCodec.read(in);
            String group = TunnelPortalStageJournal.readRoot(in);
            int phase = in.readUnsignedByte();
            if (phase >= BridgeBankStagePlan.Phase.values().length) {
                throw new IOException("BRIDGE_BANK_STAGE_JOURNAL_PHASE");
            }
            int count = in.readInt();
            if (count <= 0 || count > CurrentChunkWriteTransaction.MAX_PATCHES) {
                throw new IOException("BRIDGE_BANK_STAGE_JOURNAL_COUNT");
            }
            List<Entry> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                entries.add(new Entry(in.readInt(), in.readInt(), in.readInt(),
                        TunnelPortalStageJournal.readRoot(in), TunnelPortalStageJournal.readRoot(in)));
            }
            Intent intent = new Intent(marker, group, BridgeBankStagePlan.Phase.values()[phase], entries);
            if (!intent.rootSha256().equals(TunnelPortalStageJournal.readRoot(in)) || in.read() != -1
                    || !Arrays.equals(bytes, encode(intent))) {
                throw new IOException("BRIDGE_BANK_STAGE_JOURNAL_NON_CANONICAL");
            }
            return intent;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("BRIDGE_BANK_STAGE_JOURNAL_INVALID", invalid);
        }
    }
}
