/*
 * Builds, in memory, one chunk's slice in the binary layout that PreparedChunkWorkCodec.decode
 * reads, so the tests can hand it well-formed or deliberately unfitting archive bytes. The bytes
 * are written field by field in a fixed order. Any change to the codec's layout has to be mirrored
 * here in the same order, or every test that decodes these bytes will fail.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HexFormat;
import java.util.List;

/** Chunk slices in the byte form a committed plan's chunk archive stores (see PreparedChunkWorkCodec). */
public final class ArchiveSlices {
    private ArchiveSlices() {
    }

    /**
     * A slice of the chunk in the dimension: road subgrade written at each (x, y, z), no tunnel groups, no structure
     * proof, and the one protected cell {@code protectedCell} (x, y, z) of the chunk.
     */
    public static byte[] bytes(String dimension, ChunkKey chunk, int[] protectedCell, int[]... writes) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            // The header order is magic, version, dimension, then chunk x and z; decode compares
            // the dimension and chunk against the ones it is asked for.
            out.writeInt(PreparedChunkWorkCodec.MAGIC);
            out.writeByte(PreparedChunkWorkCodec.VERSION);
            out.writeUTF(dimension);
            out.writeInt(chunk.x());
            out.writeInt(chunk.z());
            out.writeByte(1);
            out.writeInt(writes.length);
            // Each write array must hold at least x, y, z; any further elements are ignored, and
            // role, variant and phase are fixed.
            for (int[] write : writes) {
                out.writeInt(write[0]);
                out.writeInt(write[1]);
                out.writeInt(write[2]);
                out.writeUTF(MaterialRole.ROAD_SUBGRADE.name());
                out.writeUTF(MaterialVariant.FULL_BLOCK.name());
                out.writeUTF(WritePhase.SUPPORT.name());
            }
            // Following the Javadoc, this zero count and the zero byte after it stand for the
            // absent tunnel groups and structure proof.
            out.writeInt(0);
            out.writeByte(0);
            // The mask is built only to obtain its root hash. Its chunk comes from the protected
            // cell's x and z, not from the chunk argument.
            PreparedChunkWorkPackage.ProtectionMask mask = new PreparedChunkWorkPackage.ProtectionMask(
                    ChunkKey.containing(protectedCell[0], protectedCell[2]), List.of(
                    new PreparedChunkWorkPackage.ProtectionMask.Cell(protectedCell[0], protectedCell[1], protectedCell[2])));
            out.writeInt(1);
            out.writeInt(protectedCell[0]);
            out.writeInt(protectedCell[1]);
            out.writeInt(protectedCell[2]);
            // The root is stored as raw bytes parsed from the mask's hex string, so decode can
            // compare it with the cell list written just above.
            out.write(HexFormat.of().parseHex(mask.rootSha256()));
            out.flush();
            return raw.toByteArray();
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail in practice; the checked exception
            // is rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
