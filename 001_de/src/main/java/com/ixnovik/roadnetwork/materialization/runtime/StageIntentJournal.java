/*
 * Holds the shared machinery behind the tunnel portal and bridge bank stage journals; each journal
 * is an instance fixed by its magic, directory, hash domains, error prefix, phase values and
 * record factories. A stage intent is validated by checkedEntries, hashed by root, turned into
 * bytes by encode and written once by publish to a file whose name hashes marker, group and phase.
 * reopen reads that file back through readBounded and decode, which accepts only the exact bytes
 * encode would produce. reconcileCurrentChunk and fold then compare each journaled cell's original
 * and target state roots with the block now in the chunk.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The write-ahead intent journal the tunnel portal and bridge bank stage journals share: the
 * binary form of a stage intent (magic, marker, group root, phase, cells, intent root), its
 * publication once per marker, group and phase under the level's data folder, its reading back,
 * and the reconciliation of its cells against the live chunk. Each journal brings its own magic,
 * directory, root domains, error names, phases and record types.
 */
final class StageIntentJournal<P extends Enum<P>, E extends StageIntentJournal.Cell,
        I extends StageIntentJournal.Stage<P, E>> {
    /** Upper bound of a stage file: a full transaction of entries plus the header. */
    static final int MAX_BYTES = 1 << 20;

    /** One journaled cell: its position and the roots of its original and target states. */
    interface Cell {
        int x();

        int y();

        int z();

        String originalRootSha256();

        String targetRootSha256();
    }

    /** The intent of one stage of one group in the marker's chunk. */
    interface Stage<P extends Enum<P>, E extends Cell> {
        DeferredCurrentChunkMarkerCodec.Marker marker();

        String groupRootSha256();

        P phase();

        List<E> entries();

        String rootSha256();
    }

    /** Builds a journal's cell record from decoded fields. */
    interface CellFactory<E> {
        E cell(int x, int y, int z, String originalRoot, String targetRoot);
    }

    /** Builds a journal's intent record from decoded fields. */
    interface StageFactory<P, E, I> {
        I stage(DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256, P phase, List<E> entries);
    }

    /** How an intent stands against the live chunk, as each journal's Reconciliation of the same names. */
    enum Standing { UNTOUCHED, PARTIAL, COMPLETE, CONFLICT }

    /**
     * Written as the first int of every file; decode rejects any other value with error +
     * "_VERSION".
     */
    private final int magic;
    private final String directory;
    private final String addressDomain;
    private final String intentDomain;
    private final String error;
    /**
     * Indexed by the phase ordinal read from a file; it is cloned in the constructor, so later
     * changes to the caller's array do not reach decode.
     */
    private final P[] phases;
    private final CellFactory<E> cells;
    private final StageFactory<P, E, I> stages;

    /**
     * A journal whose files start with magic and live in directory under the world data root.
     * Addresses and intent roots are hashed under their domains; errors are named error + "_SIZE",
     * "_VERSION", "_PHASE", "_COUNT", "_NON_CANONICAL" and "_INVALID".
     */
    StageIntentJournal(int magic, String directory, String addressDomain, String intentDomain, String error,
            P[] phases, CellFactory<E> cells, StageFactory<P, E, I> stages) {
        this.magic = magic;
        this.directory = Objects.requireNonNull(directory, "directory");
        this.addressDomain = Objects.requireNonNull(addressDomain, "addressDomain");
        this.intentDomain = Objects.requireNonNull(intentDomain, "intentDomain");
        this.error = Objects.requireNonNull(error, "error");
        this.phases = phases.clone();
        this.cells = Objects.requireNonNull(cells, "cells");
        this.stages = Objects.requireNonNull(stages, "stages");
    }

    /**
     * The checked cells of an intent: marker, phase and group root present, between one and a
     * transaction's worth of cells, each in the marker's chunk and each once. Errors are named
     * "INVALID_" + label + "_GROUP_ROOT", "_ENTRY_COUNT" and "_ENTRY".
     */
    static <E extends Cell> List<E> checkedEntries(String label, DeferredCurrentChunkMarkerCodec.Marker marker,
            String groupRootSha256, Enum<?> phase, List<E> entries) {
        Objects.requireNonNull(marker, "marker");
        Objects.requireNonNull(phase, "phase");
        if (!CanonicalSha256.isSha256(groupRootSha256)) {
            throw new IllegalArgumentException("INVALID_" + label + "_GROUP_ROOT");
        }
        // The copy is what gets returned, so later changes to the caller's list do not reach the
        // intent; List.copyOf also throws on a null list or a null cell.
        List<E> copy = List.copyOf(entries);
        // MAX_PATCHES bounds a stage to what one CurrentChunkWriteTransaction may carry, and an
        // empty list is refused as well.
        if (copy.isEmpty() || copy.size() > CurrentChunkWriteTransaction.MAX_PATCHES) {
            throw new IllegalArgumentException("INVALID_" + label + "_ENTRY_COUNT");
        }
        Set<BlockPos> positions = new HashSet<>();
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
        // plain division would give 0. The BlockPos set catches a second cell at an already used
        // position.
        for (E entry : copy) {
            // Every cell lies in the marker's chunk, once.
            if (Math.floorDiv(entry.x(), 16) != marker.chunkX()
                    || Math.floorDiv(entry.z(), 16) != marker.chunkZ()
                    || !positions.add(new BlockPos(entry.x(), entry.y(), entry.z()))) {
                throw new IllegalArgumentException("INVALID_" + label + "_ENTRY");
            }
        }
        return copy;
    }

    /** Root of an intent: marker, group, phase and every cell in order, under the journal's domain. */
    String root(Stage<P, E> intent) {
        // Hashing the cell count before the cells fixes how many cells the root covers. Cells are
        // hashed in list order, so the same cells reordered give a different root.
        CanonicalSha256 root = new CanonicalSha256(intentDomain)
                .put(intent.marker().rootSha256()).put(intent.groupRootSha256()).put(intent.phase())
                .put(intent.entries().size());
        for (E entry : intent.entries()) {
            root.put(entry.x()).put(entry.y()).put(entry.z())
                    .put(entry.originalRootSha256()).put(entry.targetRootSha256());
        }
        return root.finish();
    }

    /**
     * Root of a block state: its registry id and its property values in name order. Two states
     * share a root exactly when they are the same state of the same block.
     */
    static String stateRoot(BlockState state) {
        Objects.requireNonNull(state, "state");
        // A block without a registry id cannot be rooted and is refused.
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id == null) {
            throw new IllegalArgumentException("UNREGISTERED_STAGE_BLOCK_STATE");
        }
        // The TreeMap sorts properties by name, so the root does not depend on the order
        // Port211.values returns them; a name seen twice is an error rather than an overwrite.
        TreeMap<String, String> properties = new TreeMap<>();
        for (Property.Value<?> value : Port211.values(state)) {
            if (properties.put(value.f_61712_().m_61708_(), Port211.valueName(value)) != null) {
                throw new IllegalArgumentException("DUPLICATE_STAGE_STATE_PROPERTY");
            }
        }
        // The property count is hashed ahead of the pairs, so a block with no properties hashes
        // only its id and a count of 0.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:stage-journal-block-state:v1")
                .put(id.toString()).put(properties.size());
        for (Map.Entry<String, String> property : properties.entrySet()) {
            root.put(property.getKey()).put(property.getValue());
        }
        return root.finish();
    }

    /**
     * Publishes the intent once for this marker, group and its phase. An intent already published
     * there counts only when it is byte for byte this one; an intent of another marker or group
     * is refused.
     */
    boolean publish(ServerLevel level, DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256,
            I intent) throws IOException {
        // A mismatched marker or group returns false without touching the disk.
        if (!intent.marker().equals(marker) || !intent.groupRootSha256().equals(groupRootSha256)) {
            return false;
        }
        // The file name depends only on marker, group and phase, not on the cells, so a different
        // intent for the same phase lands on the same name.
        Path folder = TunnelPortalGroupIssuanceStore.directory(Port211.dataPath(level.m_7654_()), directory, true);
        return TunnelPortalGroupIssuanceStore.writeOnce(folder, name(marker, groupRootSha256, intent.phase()),
                encode(intent));
    }

    /** The intent published for this marker, group and phase; empty if none. */
    Optional<I> reopen(ServerLevel level, DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256,
            P phase) throws IOException {
        Path folder = TunnelPortalGroupIssuanceStore.directory(Port211.dataPath(level.m_7654_()), directory, false);
        // A file above MAX_BYTES fails in readBounded before decode sees it.
        byte[] bytes = readBounded(folder, name(marker, groupRootSha256, phase), MAX_BYTES);
        if (bytes == null) {
            return Optional.empty();
        }
        // decode throws IOException on a malformed or non-canonical file, so reopen propagates
        // that instead of returning empty.
        I intent = decode(bytes);
        // A file placed under another address is not returned.
        return intent.marker().equals(marker)
                && intent.groupRootSha256().equals(groupRootSha256)
                && intent.phase() == phase ? Optional.of(intent) : Optional.empty();
    }

    /**
     * Whether the intent names exactly these patches, in order: same cells, the expected state's
     * root as original and the replacement's root as target.
     */
    @SuppressWarnings("rawtypes")
    static boolean matchesTargetPatches(Stage<?, ?> intent,
            List<? extends CurrentChunkWriteTransaction.Patch> patches) {
        // Patches are matched to cells by index, so the same cells in another order do not match.
        if (intent == null || patches == null || intent.entries().size() != patches.size()) {
            return false;
        }
        try {
            for (int index = 0; index < patches.size(); index++) {
                CurrentChunkWriteTransaction.Patch patch = patches.get(index);
                Cell entry = intent.entries().get(index);
                // Each patch must also be for the marker's dimension; its expected and replacement
                // states are cast to BlockState and rooted with stateRoot.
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
    static Standing reconcileCurrentChunk(LevelChunk chunk, Stage<?, ?> intent) {
        // A chunk other than the marker's cannot be reconciled and counts as CONFLICT, like a null
        // chunk or a null intent.
        if (chunk == null || intent == null || !inMarkerChunk(chunk, intent.marker())) {
            return Standing.CONFLICT;
        }
        try {
            int done = 0;
            int untouched = 0;
            for (Cell entry : intent.entries()) {
                String current = stateRoot(chunk.m_8055_(new BlockPos(entry.x(), entry.y(), entry.z())));
                // A cell whose original and target roots are equal matches the target test first
                // and is counted neither as done nor as untouched.
                boolean changing = !entry.originalRootSha256().equals(entry.targetRootSha256());
                if (current.equals(entry.targetRootSha256())) {
                    if (changing) done++;
                } else if (current.equals(entry.originalRootSha256())) {
                    untouched++;
                } else {
                    // Any block that is neither the original nor the target stops the scan at once
                    // with CONFLICT.
                    return Standing.CONFLICT;
                }
            }
            // Example: three changing cells, two at their target and one at its original, give
            // done 2 and untouched 1, so the result is PARTIAL.
            return fold(done, untouched);
        } catch (RuntimeException unreadable) {
            return Standing.CONFLICT;
        }
    }

    /** COMPLETE when no cell is untouched, else UNTOUCHED when none is done, else PARTIAL. */
    static Standing fold(int done, int untouched) {
        // With no untouched cells the result is COMPLETE even when done is 0, as for an intent
        // made only of cells whose original and target roots are equal.
        if (untouched == 0) return Standing.COMPLETE;
        return done == 0 ? Standing.UNTOUCHED : Standing.PARTIAL;
    }

    static boolean inMarkerChunk(LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Compares the x and z fields of the chunk's position with the marker's chunk coordinates.
        return chunk.m_7697_().f_45578_ == marker.chunkX() && chunk.m_7697_().f_45579_ == marker.chunkZ();
    }

    /** File name of a stage: one per marker, group and phase. */
    private String name(DeferredCurrentChunkMarkerCodec.Marker marker, String groupRootSha256, P phase) {
        // The name is a hash of the marker root, group root and phase under the journal's address
        // domain, so it can be computed before any intent is read.
        return new CanonicalSha256(addressDomain)
                .put(marker.rootSha256()).put(groupRootSha256).put(phase).finish() + ".stage-v1.bin";
    }

    /**
     * Reads name in directory when it is a plain file of at most maxBytes; null when it does not
     * exist. Symlinks and other non-regular files are refused.
     */
    static byte[] readBounded(Path directory, String name, int maxBytes) throws IOException {
        Path target = directory.resolve(name);
        // With NOFOLLOW_LINKS a dangling symlink counts as existing, so it reaches the refusal
        // below rather than reading as absent.
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                || Files.size(target) > maxBytes) {
            throw new IOException("UNSAFE_STAGE_JOURNAL_FILE");
        }
        return Files.readAllBytes(target);
    }

    byte[] encode(I intent) throws IOException {
        // Layout: int magic, the marker as DeferredCurrentChunkMarkerCodec writes it, the 64-byte
        // group root, one phase byte, an int cell count, then per cell three ints and two 64-byte
        // roots (140 bytes each), then the 64-byte intent root.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeInt(magic);
            DeferredCurrentChunkMarkerCodec.write(intent.marker(), out);
            writeRoot(out, intent.groupRootSha256());
            // The phase is stored as a single byte, which decode reads back unsigned and looks up
            // in phases.
            out.writeByte(intent.phase().ordinal());
            out.writeInt(intent.entries().size());
            for (E entry : intent.entries()) {
                out.writeInt(entry.x());
                out.writeInt(entry.y());
                out.writeInt(entry.z());
                writeRoot(out, entry.originalRootSha256());
                writeRoot(out, entry.targetRootSha256());
            }
            // The intent's own rootSha256 is stored last, so decode can compare it with the root
            // of the record rebuilt from the decoded fields.
            writeRoot(out, intent.rootSha256());
        }
        // The limit is checked after building the bytes, so an oversized intent throws here and is
        // never written.
        if (raw.size() > MAX_BYTES) {
            throw new IOException(error + "_SIZE");
        }
        return raw.toByteArray();
    }

    I decode(byte[] bytes) throws IOException {
        // Null, empty or oversized input is rejected before any parsing.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IOException(error + "_SIZE");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != magic) {
                throw new IOException(error + "_VERSION");
            }
            DeferredCurrentChunkMarkerCodec.Marker marker = DeferredCurrentChunkMarkerCodec.read(in);
            String group = readRoot(in);
            int phase = in.readUnsignedByte();
            // readUnsignedByte yields 0 to 255, so only the upper bound needs checking against the
            // journal's phase values.
            if (phase >= phases.length) {
                throw new IOException(error + "_PHASE");
            }
            int count = in.readInt();
            // The count is checked before allocation, so a corrupt count cannot size the list
            // beyond MAX_PATCHES.
            if (count <= 0 || count > CurrentChunkWriteTransaction.MAX_PATCHES) {
                throw new IOException(error + "_COUNT");
            }
            List<E> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // Java evaluates arguments left to right, so the reads follow the x, y, z,
                // original, target order that encode writes.
                entries.add(cells.cell(in.readInt(), in.readInt(), in.readInt(), readRoot(in), readRoot(in)));
            }
            // Factory validation that throws IllegalArgumentException is rewrapped below as error
            // + "_INVALID".
            I intent = stages.stage(marker, group, phases[phase], entries);
            // The stored root must match, nothing may trail, and only one byte form is accepted.
            if (!intent.rootSha256().equals(readRoot(in)) || in.read() != -1
                    || !Arrays.equals(bytes, encode(intent))) {
                throw new IOException(error + "_NON_CANONICAL");
            }
            return intent;
        } catch (IllegalArgumentException invalid) {
            // The original exception is kept as the cause, so its own message stays visible.
            throw new IOException(error + "_INVALID", invalid);
        }
    }

    /** Roots are written as raw 64-byte ASCII, without a length prefix. */
    private static void writeRoot(DataOutputStream out, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("STAGE_JOURNAL_ROOT");
        }
        // US_ASCII gives one byte per character, so a root written here occupies exactly the bytes
        // readRoot reads back.
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream in) throws IOException {
        // readNBytes returns fewer bytes at the end of the stream rather than throwing, so a
        // truncated root reaches the isSha256 check.
        String root = new String(in.readNBytes(64), StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("STAGE_JOURNAL_ROOT");
        }
        return root;
    }
}
