/*
 * Turns one chunk's archived work bytes into a checked PreparedChunkWorkPackage. The public decode
 * checks its arguments, reads the header, and compares the encoded dimension and chunk with the
 * ones the caller expects. It then hands one shared DataInputStream to helper readers, each of
 * which consumes exactly its own section in stream order: writes, tunnel groups, structure proof,
 * protection mask, mask root. The stream must end there. Truncation, and validation failures
 * thrown by the record constructors, reach the caller as IOException, so callers see a single
 * failure type.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Binary form of one chunk's work package as the chunk archive stores it. Big-endian, in this
 * order, with nothing after it:
 *
 * <pre>
 * int    magic 0x42375057, byte version 1
 * utf    dimension, int chunkX, int chunkZ, byte vehicle capable (0/1)
 * int    write count (1..maxWrites), per write: int x, y, z, utf role, utf variant, utf phase
 * int    group count (0..64), per group:
 *          32 bytes structure manifest root, int station, 32 bytes portal forefield root,
 *          byte partition flags (1 = V8 station, 2 = V9 forefield, 4 = V10 curve), int access blocks,
 *          int member count (1..64), per member: int chunkX, chunkZ,
 *          previous link, next link: byte 0 (none) or 1 then 32 bytes group root, int chunkX, chunkZ,
 *          int cell count (0..4096), per cell: int x, y, z, utf stage, utf role, utf variant
 * byte   coverage present (0/1); if present: int binding count (0..write count), per binding:
 *          int write index, 32 bytes structure manifest root, int station, utf structure role
 * int    protection mask cell count (0..65536), per cell: int x, y, z in (x, y, z) order
 * 32 bytes protection mask root named by the slice
 * </pre>
 *
 * Enum values are written by name. The plan root is not part of the bytes (the archive's plan root
 * hashes their digests): the caller passes the root of the archive the bytes came from, and the
 * decoded slice is bound to it. The dimension and chunk are in the bytes and must be the ones the
 * caller expects.
 */
public final class PreparedChunkWorkCodec {
    /**
     * Checked together with VERSION before anything else is read, so bytes with any other leading
     * five bytes are rejected at once.
     */
    static final int MAGIC = 0x42375057;
    static final byte VERSION = 1;
    /** Most writes one chunk's slice may carry: 64 * 64, the ceiling every writer reports within. */
    public static final int MAX_WRITES = 64 * 64;
    /**
     * Count ceilings are checked before a list is allocated, so a corrupt count never sizes an
     * ArrayList. For example, a group count of 65 fails immediately.
     */
    static final int MAX_GROUPS = 64;
    static final int MAX_GROUP_MEMBERS = 64;
    static final int MAX_GROUP_CELLS = 64 * 64;
    static final int MAX_MASK_CELLS = 65_536;
    /**
     * Measured in UTF-8 bytes of the decoded string, whereas readUTF itself allows up to 65535
     * encoded bytes.
     */
    static final int MAX_DIMENSION_BYTES = 256;
    /**
     * Limits enum names in chars; readName checks this before calling Enum.valueOf.
     */
    static final int MAX_NAME_CHARS = 64;
    /**
     * Bits of the group flags byte; any other bit fails the group. For example, flags 5 decodes as
     * V8 plus V10, and flags 8 is rejected.
     */
    static final int PARTITION_V8 = 1;
    static final int PARTITION_V9 = 2;
    static final int PARTITION_V10 = 4;

    /**
     * Only static methods; the class is never instantiated.
     */
    private PreparedChunkWorkCodec() {
    }

    /** Decodes with the default ceiling of {@link #MAX_WRITES} writes. */
    public static PreparedChunkWorkPackage decode(byte[] bytes, String planRootSha256, String dimension,
            ChunkKey chunk) throws IOException {
        return decode(bytes, planRootSha256, dimension, chunk, MAX_WRITES);
    }

    /**
     * Decodes the package of {@code chunk} in {@code dimension} from the archive with root
     * {@code planRootSha256}. Throws IOException for truncated, trailing or malformed bytes and for
     * a package of another dimension or chunk or with more than {@code maxWrites} writes.
     */
    public static PreparedChunkWorkPackage decode(byte[] bytes, String planRootSha256, String dimension,
            ChunkKey chunk, int maxWrites) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        // Argument checks sit outside the try, so they surface as IllegalArgumentException rather
        // than being wrapped as IOException.
        if (!CanonicalSha256.isSha256(planRootSha256)) {
            throw new IllegalArgumentException("INVALID_PLAN_ROOT");
        }
        // A caller may lower the write ceiling below MAX_WRITES but never raise it; zero or
        // negative ceilings are refused.
        if (maxWrites < 1 || maxWrites > MAX_WRITES) {
            throw new IllegalArgumentException("INVALID_WRITE_CEILING");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            // The || short-circuits, so the version byte is read only when the magic matches;
            // either mismatch gives the same error.
            if (in.readInt() != MAGIC || in.readByte() != VERSION) {
                throw new IOException("NOT_A_CHUNK_WORK_PACKAGE");
            }
            String encodedDimension = in.readUTF();
            // The dimension must equal the expected one exactly, and any name over 256 UTF-8 bytes
            // is refused even if it would match.
            if (encodedDimension.getBytes(StandardCharsets.UTF_8).length > MAX_DIMENSION_BYTES
                    || !encodedDimension.equals(dimension)) {
                throw new IOException("CHUNK_WORK_DIMENSION_MISMATCH");
            }
            // chunkX is read before chunkZ, the same order as every other chunk pair in the
            // format.
            ChunkKey encodedChunk = new ChunkKey(in.readInt(), in.readInt());
            if (!encodedChunk.equals(chunk)) {
                throw new IOException("CHUNK_WORK_CHUNK_MISMATCH");
            }
            // Read unsigned, so only 0 and 1 pass; values 2 to 255 are rejected.
            int vehicle = in.readUnsignedByte();
            if (vehicle > 1) {
                throw new IOException("INVALID_VEHICLE_FLAG");
            }
            // These calls follow the stream order and must not be reordered. readStructureProof
            // needs the decoded writes because its bindings refer to them by index.
            List<PreparedBlockWrite> writes = readWrites(in, maxWrites);
            List<PreparedTunnelPortalConstructionGroup> groups = readGroups(in, dimension, chunk);
            PreparedChunkSlice.StructureProof proof = readStructureProof(in, chunk, writes);
            PreparedChunkWorkPackage.ProtectionMask mask = readMask(in, chunk);
            String maskRoot = readRoot(in);
            // read() returns -1 only at end of stream, so even one extra byte fails the package.
            if (in.read() != -1) {
                throw new IOException("TRAILING_CHUNK_WORK_BYTES");
            }
            // The plan root comes from the caller, never from the bytes. The mask root read from
            // the bytes is stored in the slice, and PreparedChunkWorkPackage then checks that the
            // decoded mask hashes to it.
            PreparedChunkSlice slice = new PreparedChunkSlice(dimension, chunk, planRootSha256, vehicle == 1, writes, groups,
                    proof, maskRoot);
            return new PreparedChunkWorkPackage(slice, mask);
        } catch (EOFException truncated) {
            throw new IOException("TRUNCATED_CHUNK_WORK_PACKAGE", truncated);
        } catch (IllegalArgumentException | NullPointerException invalid) {
            throw new IOException("INVALID_CHUNK_WORK_PACKAGE: " + invalid.getMessage(), invalid);
        }
    }

    /**
     * Reads 1..maxWrites writes, so a package with no writes is rejected. Each write is three
     * ints, then a role name and a variant name, then a phase name.
     */
    private static List<PreparedBlockWrite> readWrites(DataInputStream in, int maxWrites) throws IOException {
        int count = in.readInt();
        if (count < 1 || count > maxWrites) {
            throw new IOException("CHUNK_WORK_WRITE_COUNT");
        }
        List<PreparedBlockWrite> writes = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int x = in.readInt();
            int y = in.readInt();
            int z = in.readInt();
            MaterialSlot slot = readSlot(in);
            writes.add(new PreparedBlockWrite(x, y, z, slot, readName(in, WritePhase.class)));
        }
        return writes;
    }

    /**
     * The dimension passed to each group is the caller's, which the header check has already shown
     * equals the encoded one. Every group's local chunk is the decoded chunk.
     */
    private static List<PreparedTunnelPortalConstructionGroup> readGroups(DataInputStream in, String dimension,
            ChunkKey chunk) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > MAX_GROUPS) {
            throw new IOException("CHUNK_WORK_GROUP_COUNT");
        }
        List<PreparedTunnelPortalConstructionGroup> groups = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String manifestRoot = readRoot(in);
            int station = in.readInt();
            String forefieldRoot = readRoot(in);
            int flags = in.readUnsignedByte();
            // Masks out the three known bits; anything left over means an unknown partition.
            if ((flags & ~(PARTITION_V8 | PARTITION_V9 | PARTITION_V10)) != 0) {
                throw new IOException("UNKNOWN_TUNNEL_GROUP_PARTITION");
            }
            int accessBlocks = in.readInt();
            // At least one member is required. The group constructor further requires distinct
            // members that include this chunk.
            int members = in.readInt();
            if (members < 1 || members > MAX_GROUP_MEMBERS) {
                throw new IOException("TUNNEL_GROUP_MEMBER_COUNT");
            }
            List<ChunkKey> memberChunks = new ArrayList<>(members);
            for (int member = 0; member < members; member++) {
                memberChunks.add(new ChunkKey(in.readInt(), in.readInt()));
            }
            // The previous link always comes before the next link in the stream.
            Link previous = readLink(in);
            Link next = readLink(in);
            int cellCount = in.readInt();
            if (cellCount < 0 || cellCount > MAX_GROUP_CELLS) {
                throw new IOException("TUNNEL_GROUP_CELL_COUNT");
            }
            List<PreparedTunnelPortalConstructionGroup.Cell> cells = new ArrayList<>(cellCount);
            for (int cell = 0; cell < cellCount; cell++) {
                int x = in.readInt();
                int y = in.readInt();
                int z = in.readInt();
                PreparedTunnelPortalConstructionGroup.Stage stage =
                        readName(in, PreparedTunnelPortalConstructionGroup.Stage.class);
                cells.add(new PreparedTunnelPortalConstructionGroup.Cell(x, y, z, stage, readSlot(in)));
            }
            // The flags are split into three booleans, and the constructor rejects V9 or V10
            // without V8, as well as any link on a group without V8.
            groups.add(new PreparedTunnelPortalConstructionGroup(dimension, manifestRoot, station, forefieldRoot,
                    (flags & PARTITION_V8) != 0, (flags & PARTITION_V9) != 0, (flags & PARTITION_V10) != 0,
                    accessBlocks, memberChunks, chunk, previous.root(), previous.center(), next.root(),
                    next.center(), cells));
        }
        return groups;
    }

    /** A station link: empty root and no centre chunk when there is no neighbour on that side. */
    private record Link(String root, ChunkKey center) {
    }

    /**
     * A flag of 0 yields an empty root and a null centre, which the group constructor reads as no
     * neighbour. A flag of 1 is followed by a 32-byte root and a chunk, and any other flag value
     * fails.
     */
    private static Link readLink(DataInputStream in) throws IOException {
        int present = in.readUnsignedByte();
        if (present == 0) {
            return new Link("", null);
        }
        if (present != 1) {
            throw new IOException("INVALID_TUNNEL_GROUP_LINK");
        }
        String root = readRoot(in);
        return new Link(root, new ChunkKey(in.readInt(), in.readInt()));
    }

    /**
     * A flag of 0 yields StructureProof.none(). Otherwise there are at most as many bindings as
     * writes, and each pairs a claim with the already decoded write at its index. For example,
     * with 3 writes, index 3 fails.
     */
    private static PreparedChunkSlice.StructureProof readStructureProof(DataInputStream in, ChunkKey chunk,
            List<PreparedBlockWrite> writes) throws IOException {
        int present = in.readUnsignedByte();
        if (present == 0) {
            return PreparedChunkSlice.StructureProof.none();
        }
        if (present != 1) {
            throw new IOException("INVALID_STRUCTURE_PROOF_FLAG");
        }
        int count = in.readInt();
        if (count < 0 || count > writes.size()) {
            throw new IOException("STRUCTURE_PROOF_BINDING_COUNT");
        }
        List<PhysicalStructureWriteCoverageBinding> bindings = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int writeIndex = in.readInt();
            if (writeIndex < 0 || writeIndex >= writes.size()) {
                throw new IOException("STRUCTURE_PROOF_WRITE_INDEX");
            }
            String manifestRoot = readRoot(in);
            int station = in.readInt();
            PhysicalStructureRole role = readName(in, PhysicalStructureRole.class);
            bindings.add(new PhysicalStructureWriteCoverageBinding(
                    new PhysicalStructureClaim(manifestRoot, station, role), writes.get(writeIndex)));
        }
        return new PreparedChunkSlice.StructureProof(Optional.of(new VerifiedPhysicalStructureSlice(chunk, bindings)));
    }

    /**
     * Cells are kept in file order. The ProtectionMask constructor rejects cells outside the chunk
     * or not strictly increasing, so the bytes must be sorted and free of duplicates.
     */
    private static PreparedChunkWorkPackage.ProtectionMask readMask(DataInputStream in, ChunkKey chunk)
            throws IOException {
        int count = in.readInt();
        if (count < 0 || count > MAX_MASK_CELLS) {
            throw new IOException("PROTECTION_MASK_CELL_COUNT");
        }
        List<PreparedChunkWorkPackage.ProtectionMask.Cell> cells = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            cells.add(new PreparedChunkWorkPackage.ProtectionMask.Cell(in.readInt(), in.readInt(), in.readInt()));
        }
        return new PreparedChunkWorkPackage.ProtectionMask(chunk, cells);
    }

    /**
     * The role name precedes the variant name in every slot.
     */
    private static MaterialSlot readSlot(DataInputStream in) throws IOException {
        MaterialRole role = readName(in, MaterialRole.class);
        return new MaterialSlot(role, readName(in, MaterialVariant.class));
    }

    /**
     * Lookup is by exact constant name. An empty name or one over 64 chars fails before lookup,
     * and an unknown name reports the enum's simple name together with the rejected text.
     */
    private static <E extends Enum<E>> E readName(DataInputStream in, Class<E> type) throws IOException {
        String name = in.readUTF();
        if (name.isEmpty() || name.length() > MAX_NAME_CHARS) {
            throw new IOException("INVALID_ENUM_NAME");
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            throw new IOException("UNKNOWN_" + type.getSimpleName() + ":" + name, unknown);
        }
    }

    /**
     * Reads exactly 32 bytes and returns them as 64 lowercase hex chars, HexFormat.of()'s default.
     * A short read throws EOFException so that decode reports truncation.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(32);
        if (bytes.length != 32) {
            throw new EOFException("TRUNCATED_ROOT");
        }
        return HexFormat.of().formatHex(bytes);
    }
}
