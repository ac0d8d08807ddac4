/*
 * Turns a height atlas into a fixed big-endian byte layout and back. encode writes the header and
 * then each chunk in the atlas's chunk order, one int per column. decodeBoundToRadius reads the
 * same layout and insists that the stored centre and radius are those of the caller's capital. It
 * also checks the count, the chunk order and the end of the data, then hands everything to the
 * FlatCapitalHeightAtlas constructor, which reapplies the halo and budget checks against the
 * caller's shape. The encoded size is 36 + count * 1032 bytes.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Version 1 of the binary form of a height atlas: a magic, the centre chunk and budget, the number
 * of chunks, then each chunk's absolute position and its 256 targets, big-endian, chunks in chunk
 * order. The capital shape is not stored: a decoded atlas is bound to the shape, centre and radius
 * of the capital it is read for.
 */
public final class FlatCapitalHeightAtlasCodecV1 {
    /**
     * These bytes are compared first on decode, so data in any other layout is rejected before any
     * field is read.
     */
    private static final byte[] MAGIC = "DTCFCHA1".getBytes(StandardCharsets.US_ASCII);
    /** More chunks than any halo radius the budget admits can hold. */
    private static final int MAX_CHUNKS = 16_384;

    private FlatCapitalHeightAtlasCodecV1() {
    }

    public static byte[] encode(FlatCapitalHeightAtlas atlas) {
        Objects.requireNonNull(atlas, "height atlas");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it into the byte array before toByteArray reads it.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(MAGIC);
            out.writeInt(atlas.centerChunkX());
            out.writeInt(atlas.centerChunkZ());
            out.writeInt(atlas.budget().radiusBlocks());
            out.writeInt(atlas.budget().minFirstFreeY());
            out.writeInt(atlas.budget().maxFirstFreeY());
            out.writeInt(atlas.budget().maxEditPerColumn());
            // targetsByChunk returns a sorted copy, so chunks are always written strictly
            // ascending, as decode demands.
            Map<CityChunk, int[]> targets = atlas.targetsByChunk();
            out.writeInt(targets.size());
            for (Map.Entry<CityChunk, int[]> entry : targets.entrySet()) {
                out.writeInt(entry.getKey().x());
                out.writeInt(entry.getKey().z());
                for (int target : entry.getValue()) {
                    out.writeInt(target);
                }
            }
        } catch (IOException impossible) {
            throw new IllegalStateException("In-memory atlas encoding failed", impossible);
        }
        return bytes.toByteArray();
    }

    /**
     * Decodes an atlas that must belong to the given capital geometry: the stored centre and
     * radius must match, chunks must be strictly ascending, and nothing may follow the last chunk.
     */
    public static FlatCapitalHeightAtlas decodeBoundToRadius(byte[] encoded, CityShape shape, int centerChunkX,
                                                             int centerChunkZ, int radiusBlocks) {
        Objects.requireNonNull(encoded, "encoded atlas");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            // readNBytes returns fewer bytes on short input, so a too-short array fails the magic
            // comparison rather than throwing.
            byte[] magic = in.readNBytes(MAGIC.length);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IllegalArgumentException("Not a version-1 flat capital height atlas");
            }
            int storedX = in.readInt();
            int storedZ = in.readInt();
            // The Budget constructor validates the four ints, so a stored radius below 16 or an
            // inverted Y range fails before the geometry check.
            FlatCapitalHeightAtlas.Budget budget = new FlatCapitalHeightAtlas.Budget(
                    in.readInt(), in.readInt(), in.readInt(), in.readInt());
            // Only the centre and radius are bound to the caller. The Y range and edit allowance
            // are taken as stored.
            if (storedX != centerChunkX || storedZ != centerChunkZ || budget.radiusBlocks() != radiusBlocks) {
                throw new IllegalArgumentException("Height atlas belongs to another capital geometry");
            }
            int count = in.readInt();
            // A corrupt count is rejected before the loop can allocate a 256-int array for each
            // claimed chunk.
            if (count < 0 || count > MAX_CHUNKS) {
                throw new IllegalArgumentException("Height atlas chunk count is out of range");
            }
            Map<CityChunk, int[]> targets = new LinkedHashMap<>();
            CityChunk previous = null;
            for (int index = 0; index < count; index++) {
                CityChunk chunk = new CityChunk(in.readInt(), in.readInt());
                // Strict order also rules out a repeated chunk, which the map would otherwise
                // overwrite.
                if (previous != null && previous.compareTo(chunk) >= 0) {
                    throw new IllegalArgumentException("Height atlas chunks are not strictly ascending");
                }
                int[] columns = new int[FlatCapitalHeightAtlas.SIDE * FlatCapitalHeightAtlas.SIDE];
                for (int column = 0; column < columns.length; column++) {
                    columns[column] = in.readInt();
                }
                targets.put(chunk, columns);
                previous = chunk;
            }
            // One more read must reach the end of the data, so bytes left after the last counted
            // chunk are rejected.
            if (in.read() != -1) {
                throw new IllegalArgumentException("Height atlas has trailing bytes");
            }
            // The constructor rechecks every chunk against the caller's shape and radius, and
            // every target against the decoded budget.
            return new FlatCapitalHeightAtlas(shape, centerChunkX, centerChunkZ, budget, targets);
        } catch (IOException truncated) {
            throw new IllegalArgumentException("Height atlas is truncated", truncated);
        }
    }
}
