/*
 * Checks that an archived chunk slice decodes into the writes it holds, bound to the plan root the
 * caller supplies, and that decoding refuses bytes meant for another place or malformed bytes. The
 * slices come from ArchiveSlices, with one protected cell shared by every case. Refusals carry
 * fixed IOException messages, which the assertions compare as exact strings.
 */
package com.ixnovik.roadnetwork.materialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A chunk's slice as the plan archive stores it, read back the way the chunk writers read it. */
class PreparedChunkWorkCodecTest {
    /**
     * A hash of a single byte gives a plan root that is well formed without belonging to any real
     * plan.
     */
    private static final String PLAN = CanonicalSha256.of(new byte[]{1});
    private static final String OVERWORLD = "minecraft:overworld";
    private static final ChunkKey CHUNK = new ChunkKey(2, -1);

    /**
     * The protected cell lies in CHUNK: x 40 floors to chunk 2 (40 / 16), and z -10 floors to
     * chunk -1, whose z range is -16..-1.
     */
    private static final int[] PROTECTED = {40, 70, -10};

    private static byte[] slice(String dimension, ChunkKey chunk, int[]... writes) {
        return ArchiveSlices.bytes(dimension, chunk, PROTECTED, writes);
    }

    @Test
    void aStoredSliceDecodesBoundToItsPlan() throws IOException {
        // The writes sit on opposite corners of chunk (2, -1): (32, -16) is its smallest x and z,
        // and (47, -1) is its largest, so both edges count as inside.
        PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(slice(OVERWORLD, CHUNK,
                new int[]{32, 64, -16}, new int[]{47, 65, -1}), PLAN, OVERWORLD, CHUNK);

        assertEquals(CHUNK, work.slice().chunk());
        assertEquals(PLAN, work.slice().planRootSha256());
        assertEquals(List.of(new PreparedBlockWrite(32, 64, -16,
                        new MaterialSlot(MaterialRole.ROAD_SUBGRADE, MaterialVariant.FULL_BLOCK), WritePhase.SUPPORT),
                new PreparedBlockWrite(47, 65, -1,
                        new MaterialSlot(MaterialRole.ROAD_SUBGRADE, MaterialVariant.FULL_BLOCK), WritePhase.SUPPORT)),
                work.slice().writes());
        assertTrue(work.protectionMask().contains(40, 70, -10));
    }

    @Test
    void aSliceForAnotherPlaceOrMalformedIsRefused() throws IOException {
        byte[] good = slice(OVERWORLD, CHUNK, new int[]{32, 64, -16});

        // Another dimension or another chunk than the one asked for.
        assertEquals("CHUNK_WORK_DIMENSION_MISMATCH", assertThrows(IOException.class, () ->
                PreparedChunkWorkCodec.decode(good, PLAN, "minecraft:the_nether", CHUNK)).getMessage());
        assertEquals("CHUNK_WORK_CHUNK_MISMATCH", assertThrows(IOException.class, () ->
                PreparedChunkWorkCodec.decode(good, PLAN, OVERWORLD, new ChunkKey(2, 0))).getMessage());
        // The bytes name the nether while the overworld is asked for, so the header itself is
        // refused.
        assertThrows(IOException.class, () -> PreparedChunkWorkCodec.decode(
                slice("minecraft:the_nether", CHUNK, new int[]{32, 64, -16}), PLAN, OVERWORLD, CHUNK));
        // Cut short, or with bytes after the end.
        assertEquals("TRUNCATED_CHUNK_WORK_PACKAGE", assertThrows(IOException.class, () ->
                PreparedChunkWorkCodec.decode(Arrays.copyOf(good, good.length - 1), PLAN, OVERWORLD, CHUNK)).getMessage());
        assertEquals("TRAILING_CHUNK_WORK_BYTES", assertThrows(IOException.class, () ->
                PreparedChunkWorkCodec.decode(Arrays.copyOf(good, good.length + 1), PLAN, OVERWORLD, CHUNK)).getMessage());
        // A write outside the chunk, one into the protected cell, more writes than the ceiling.
        assertThrows(IOException.class, () -> PreparedChunkWorkCodec.decode(
                slice(OVERWORLD, CHUNK, new int[]{48, 64, -16}), PLAN, OVERWORLD, CHUNK));
        // This write targets (40, 70, -10), exactly the protected cell.
        assertThrows(IOException.class, () -> PreparedChunkWorkCodec.decode(
                slice(OVERWORLD, CHUNK, new int[]{40, 70, -10}), PLAN, OVERWORLD, CHUNK));
        // The last argument is the write ceiling: a ceiling of 1 with two writes is refused before
        // the writes are used.
        assertEquals("CHUNK_WORK_WRITE_COUNT", assertThrows(IOException.class, () -> PreparedChunkWorkCodec.decode(
                slice(OVERWORLD, CHUNK, new int[]{32, 64, -16}, new int[]{33, 64, -16}), PLAN, OVERWORLD, CHUNK, 1))
                .getMessage());
        // Not bound to a plan.
        assertThrows(IllegalArgumentException.class, () -> PreparedChunkWorkCodec.decode(good, "plan", OVERWORLD, CHUNK));
    }
}
