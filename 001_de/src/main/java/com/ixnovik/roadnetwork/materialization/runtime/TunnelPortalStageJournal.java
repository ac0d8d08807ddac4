package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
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
    /** Upper bound of a stage file: a full transaction of entries plus the header. */
    static final int MAX_BYTES = 1 << 20;

    private TunnelPortalStageJournal() {
    }

    /** Tunnel stages in execution order; FINALIZE is slice-wide. */
    enum Phase {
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
    record Entry(int x, int y, int z, String originalStateRootSha256, String targetStateRootSha256) {
        Entry {
            if (!CanonicalSha256.isSha256(originalStateRootSha256)
                    || !CanonicalSha256.isSha256(targetStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_ENTRY_ROOT");
            }
        }
    }

    /** The intent of one stage of one group in the marker's chunk. */
    record Intent(DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256, Phase phase,
            List<Entry> entries) {
        Intent {
            Objects.requireNonNull(marker, "marker");
            Objects.requireNonNull(phase, "phase");
            if (!CanonicalSha256.isSha256(groupRootSha256)) {
                throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_GROUP_ROOT");
            }
            entries = List.copyOf(entries);
            if (entries.isEmpty() || entries.size() > CurrentChunkWriteTransaction.MAX_PATCHES) {
                throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_ENTRY_COUNT");
            }
            Set<BlockPos> positions = new HashSet<>();
            for (Entry entry : entries) {
                // Every cell lies in the marker's chunk, once.
                if (Math.floorDiv(entry.x(), 16) != marker.chunkX()
                        || Math.floorDiv(entry.z(), 16) != marker.chunkZ()
                        || !positions.add(new BlockPos(entry.x(), entry.y(), entry.z()))) {
                    throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_ENTRY");
                }
            }
        }

        String rootSha256() {
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:tunnel-portal-stage-intent:v1")
                    .put(marker.rootSha256()).put(groupRootSha256).put(phase).put(entries.size());
            for (Entry entry : entries) {
                root.put(entry.x()).put(entry.y()).put(entry.z())
                        .put(entry.originalStateRootSha256()).put(entry.targetStateRootSha256());
            }
            return root.finish();
        }
    }

    /**
     * Root of a block state: its registry id and its property values in name order. Two states
     * share a root exactly when they are the same state of the same block.
     */
    static String stateRoot(BlockState state) {
        Objects.requireNonNull(state, "state");
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id == null) {
            throw new IllegalArgumentException("UNREGISTERED_STAGE_BLOCK_STATE");
        }
        TreeMap<String, String> properties = new TreeMap<>();
        for (Property.Value<?> value : Port211.values(state)) {
            if (properties.put(value.f_61712_().m_61708_(), Port211.valueName(value)) != null) {
                throw new IllegalArgumentException("DUPLICATE_STAGE_STATE_PROPERTY");
            }
        }
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:stage-journal-block-state:v1")
                .put(id.toString()).put(properties.size());
        for (Map.Entry<String, String> property : properties.entrySet()) {
            root.put(property.getKey()).put(property.getValue());
        }
        return root.finish();
    }

    static Intent intent(DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedTunnelPortalConstructionGroup group, Phase phase, List<Entry> entries) {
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
            if (intent == null || !applicable(level, chunk, marker, slice, group)
                    || !intent.marker().equals(marker)
                    || !intent.groupRootSha256().equals(group.groupRootSha256())) {
                return false;
            }
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), DIRECTORY, true);
            return TunnelPortalGroupIssuanceStore.writeOnce(directory,
                    name(marker, group.groupRootSha256(), intent.phase()), encode(intent));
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
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), DIRECTORY, false);
            byte[] bytes = readBounded(directory, name(marker, group.groupRootSha256(), phase), MAX_BYTES);
            if (bytes == null) {
                return Optional.empty();
            }
            Intent intent = decode(bytes);
            // A file placed under another address is not returned.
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
                        || !stateRoot((BlockState) patch.expected()).equals(entry.originalStateRootSha256())
                        || !stateRoot((BlockState) patch.replacement()).equals(entry.targetStateRootSha256())) {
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
        if (chunk == null || intent == null || !inMarkerChunk(chunk, intent.marker())) {
            return Reconciliation.CONFLICT;
        }
        try {
            int done = 0;
            int untouched = 0;
            for (Entry entry : intent.entries()) {
                String current = stateRoot(chunk.m_8055_(new BlockPos(entry.x(), entry.y(), entry.z())));
                boolean changing = !entry.originalStateRootSha256().equals(entry.targetStateRootSha256());
                if (current.equals(entry.targetStateRootSha256())) {
                    if (changing) done++;
                } else if (current.equals(entry.originalStateRootSha256())) {
                    untouched++;
                } else {
                    return Reconciliation.CONFLICT;
                }
            }
            return fold(done, untouched);
        } catch (RuntimeException unreadable) {
            return Reconciliation.CONFLICT;
        }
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
            if (!applicable(level, chunk, marker, slice, group)) {
                return Reconciliation.CONFLICT;
            }
            Intent seal = reopen(level, chunk, marker, slice, group, Phase.SET_SEAL).orElse(null);
            if (seal == null) {
                return Reconciliation.UNTOUCHED;
            }
            Set<BlockPos> bore = new HashSet<>();
            for (PreparedTunnelPortalConstructionGroup.Cell cell : TunnelStationTemporarySeal.bore(slice, group)) {
                bore.add(new BlockPos(cell.x(), cell.y(), cell.z()));
            }
            Map<BlockPos, Entry> excavated = new HashMap<>();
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
                if (!bore.contains(position) || !TunnelStationTemporarySeal.exactTransition(entry)) {
                    return Reconciliation.CONFLICT;
                }
                String current = stateRoot(chunk.m_8055_(position));
                Entry next = excavated.get(position);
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
            return fold(done, untouched);
        } catch (RuntimeException unreadable) {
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
            if (slice == null || group == null || intent == null || !group.stationPartitionV9()
                    || intent.phase() != Phase.EXCAVATE
                    || !intent.groupRootSha256().equals(group.groupRootSha256())
                    || !group.localChunk().equals(slice.chunk())
                    || intent.marker().chunkX() != slice.chunk().x()
                    || intent.marker().chunkZ() != slice.chunk().z()
                    || !intent.marker().chunkSliceRootSha256().equals(slice.rootSha256())) {
                return false;
            }
            String air = stateRoot(Blocks.f_50016_.m_49966_());
            Set<BlockPos> closure = new HashSet<>();
            for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                if (cell.stage() != PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) continue;
                if (cell.finalMaterial().role() != MaterialRole.EXCAVATED_AIR
                        || !closure.add(new BlockPos(cell.x(), cell.y(), cell.z()))) {
                    return false;
                }
            }
            Set<BlockPos> journaled = new HashSet<>();
            for (Entry entry : intent.entries()) {
                if (!air.equals(entry.originalStateRootSha256()) || !air.equals(entry.targetStateRootSha256())) {
                    return false;
                }
                journaled.add(new BlockPos(entry.x(), entry.y(), entry.z()));
            }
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
        if (chunk == null || !exactV9ForefieldAirNoWrite(slice, group, intent)
                || !inMarkerChunk(chunk, intent.marker())) {
            return Reconciliation.CONFLICT;
        }
        try {
            for (Entry entry : intent.entries()) {
                BlockPos position = new BlockPos(entry.x(), entry.y(), entry.z());
                BlockState state = chunk.m_8055_(position);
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
                if (write == null || !write.materialSlot().equals(cell.finalMaterial())) {
                    throw new IllegalArgumentException("UNBOUND_TUNNEL_STAGE_CELL");
                }
                if (!staged.add(position)) {
                    throw new IllegalArgumentException("DUPLICATE_TUNNEL_STAGE_CELL");
                }
            }
        }
        Set<BlockPos> banks = new HashSet<>();
        for (PreparedBlockWrite write : bridgeBankFinalWrites(slice)) {
            BlockPos position = new BlockPos(write.x(), write.y(), write.z());
            if (staged.contains(position)) {
                throw new IllegalArgumentException("TUNNEL_BRIDGE_BANK_OVERLAP");
            }
            banks.add(position);
        }
        List<PreparedBlockWrite> remaining = new ArrayList<>();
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

    private static Reconciliation fold(int done, int untouched) {
        if (untouched == 0) return Reconciliation.COMPLETE;
        return done == 0 ? Reconciliation.UNTOUCHED : Reconciliation.PARTIAL;
    }

    static boolean inMarkerChunk(LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker) {
        return chunk.m_7697_().f_45578_ == marker.chunkX() && chunk.m_7697_().f_45579_ == marker.chunkZ();
    }

    private static boolean applicable(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group) {
        return level != null && chunk != null && marker != null && slice != null && group != null
                && level.m_7654_() != null && chunk.m_62953_() == level
                && TunnelPortalGroupIssuanceStore.markerFor(marker, slice, chunk)
                && group.localChunk().equals(slice.chunk())
                && slice.tunnelConstructionGroups().contains(group);
    }

    /** File name of a stage: one per marker, group and phase. */
    private static String name(DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256,
            Phase phase) {
        return new CanonicalSha256("dtc-road-network:tunnel-portal-stage-address:v1")
                .put(marker.rootSha256()).put(groupRootSha256).put(phase).finish() + ".stage-v1.bin";
    }

    /**
     * Reads name in directory when it is a plain file of at most maxBytes; null when it does not
     * exist. Symlinks and other non-regular files are refused.
     */
    static byte[] readBounded(Path directory, String name, int maxBytes) throws IOException {
        Path target = directory.resolve(name);
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                || Files.size(target) > maxBytes) {
            throw new IOException("UNSAFE_STAGE_JOURNAL_FILE");
        }
        return Files.readAllBytes(target);
    }

    static byte[] encode(Intent intent) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeInt(MAGIC);
            DeferredCurrentChunkMarkerCodec.write(intent.marker(), out);
            writeRoot(out, intent.groupRootSha256());
            out.writeByte(intent.phase().ordinal());
            out.writeInt(intent.entries().size());
            for (Entry entry : intent.entries()) {
                out.writeInt(entry.x());
                out.writeInt(entry.y());
                out.writeInt(entry.z());
                writeRoot(out, entry.originalStateRootSha256());
                writeRoot(out, entry.targetStateRootSha256());
            }
            writeRoot(out, intent.rootSha256());
        }
        if (raw.size() > MAX_BYTES) {
            throw new IOException("TUNNEL_STAGE_JOURNAL_SIZE");
        }
        return raw.toByteArray();
    }

    static Intent decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IOException("TUNNEL_STAGE_JOURNAL_SIZE");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("TUNNEL_STAGE_JOURNAL_VERSION");
            }
            DeferredCurrentChunkMarkerCodec.Marker marker = DeferredCurrentChunkMarkerCodec.read(in);
            String group = readRoot(in);
            int phase = in.readUnsignedByte();
            if (phase >= Phase.values().length) {
                throw new IOException("TUNNEL_STAGE_JOURNAL_PHASE");
            }
            int count = in.readInt();
            if (count <= 0 || count > CurrentChunkWriteTransaction.MAX_PATCHES) {
                throw new IOException("TUNNEL_STAGE_JOURNAL_COUNT");
            }
            List<Entry> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                entries.add(new Entry(in.readInt(), in.readInt(), in.readInt(), readRoot(in), readRoot(in)));
            }
            Intent intent = new Intent(marker, group, Phase.values()[phase], entries);
            // The stored root must match, nothing may trail, and only one byte form is accepted.
            if (!intent.rootSha256().equals(readRoot(in)) || in.read() != -1
                    || !Arrays.equals(bytes, encode(intent))) {
                throw new IOException("TUNNEL_STAGE_JOURNAL_NON_CANONICAL");
            }
            return intent;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("TUNNEL_STAGE_JOURNAL_INVALID", invalid);
        }
    }

    /** Roots are written as raw 64-byte ASCII, without a length prefix. */
    static void writeRoot(DataOutputStream out, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("STAGE_JOURNAL_ROOT");
        }
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    static String readRoot(DataInputStream in) throws IOException {
        String root = new String(in.readNBytes(64), StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("STAGE_JOURNAL_ROOT");
        }
        return root;
    }
}
