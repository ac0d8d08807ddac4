/*
 * Records, for a flat capital, which columns of each chunk bordering the city blend toward natural
 * terrain and how wide each blend is, and validates this against the capital's shape. ChunkRows
 * checks and answers per-column queries. The outer constructor checks the chunk list against the
 * shape and the width cap. rootSha256 digests the whole contract in a fixed byte layout, and
 * requireExactCity rejects a capital other than the one described.
 */
package com.ixnovik.cities.city.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The border band of a flat capital: for each chunk just outside the city, which of its 16 x 16
 * columns blend from the city ground into the natural terrain (one 16-bit mask per z row, bit x)
 * and how wide the blend is at each such column, in row-major order of the set bits.
 */
public record FlatCapitalBorderContract(String capitalId, int centerChunkX, int centerChunkZ, int cityGroundY,
                                        int maxBlendWidthBlocks, CityShape cityShape, List<ChunkRows> exteriorChunks) {
    /**
     * This is fed first into rootSha256, so changing it changes every contract digest.
     */
    public static final String ROOT_SCHEMA = "dtc-cities-flat-capital-border-contract-v1";

    /** One exterior chunk, absolute chunk coordinates. */
    public record ChunkRows(int chunkX, int chunkZ, List<Integer> rowMasks, List<Integer> localBlendWidths) {
        /**
         * The lists are copied before checking, so later changes to the caller's lists cannot
         * break the rules: exactly 16 masks, each within 16 bits, at least one set bit in total,
         * and one width per set bit.
         */
        public ChunkRows {
            rowMasks = List.copyOf(rowMasks);
            localBlendWidths = List.copyOf(localBlendWidths);
            if (rowMasks.size() != 16) {
                throw new IllegalArgumentException("Border chunk needs one mask per z row");
            }
            int columns = 0;
            for (int mask : rowMasks) {
                // A mask of 0x10000 would name a seventeenth column; negative masks are rejected
                // as well, since their sign bit lies outside the row.
                if (mask < 0 || mask > 0xFFFF) {
                    throw new IllegalArgumentException("Border row mask exceeds 16 columns");
                }
                columns += Integer.bitCount(mask);
            }
            if (columns == 0 || localBlendWidths.size() != columns) {
                throw new IllegalArgumentException("Border blend widths must match the masked columns");
            }
        }

        public boolean blends(int localX, int localZ) {
            // The unsigned shift followed by the mask tests bit localX of row localZ; a localZ
            // outside 0..15 throws from List.get.
            return (rowMasks.get(localZ) >>> localX & 1) != 0;
        }

        /** The blend width of a masked column. */
        public int blendWidth(int localX, int localZ) {
            if (!blends(localX, localZ)) {
                throw new IllegalArgumentException("Column is not part of the border band");
            }
            // Widths are stored only for set bits, in row-major order, so the index counts the set
            // bits in all earlier rows plus the lower bits of this row. Example: row 0 mask 0b101
            // and row 1 mask 0b0110, with localX 2 and localZ 1, give 2 + bitCount(0b0110 &
            // 0b0011) = 3.
            int index = 0;
            for (int z = 0; z < localZ; z++) {
                index += Integer.bitCount(rowMasks.get(z));
            }
            index += Integer.bitCount(rowMasks.get(localZ) & ((1 << localX) - 1));
            return localBlendWidths.get(index);
        }
    }

    public FlatCapitalBorderContract {
        Objects.requireNonNull(capitalId, "capitalId");
        Objects.requireNonNull(cityShape, "cityShape");
        // The copy keeps the validated list from changing afterwards; its order is preserved and
        // feeds the digest.
        exteriorChunks = List.copyOf(exteriorChunks);
        // The cap of 255 keeps every width within the single byte that rootSha256 writes per
        // column.
        if (maxBlendWidthBlocks < 1 || maxBlendWidthBlocks > 255) {
            throw new IllegalArgumentException("Border blend width is out of range");
        }
        if (exteriorChunks.isEmpty()) {
            throw new IllegalArgumentException("A flat-capital border needs exterior chunks");
        }
        Set<Long> seen = new HashSet<>();
        for (ChunkRows chunk : exteriorChunks) {
            // Exterior chunks are absolute while the shape is relative, so the centre is
            // subtracted before the test; chunk (10, 4) with centre (8, 4) is tested as (2, 0).
            CityChunk relative = new CityChunk(chunk.chunkX() - centerChunkX, chunk.chunkZ() - centerChunkZ);
            if (cityShape.contains(relative)) {
                throw new IllegalArgumentException("Border chunk lies inside the city shape");
            }
            // Duplicates are detected on the packed relative chunk.
            if (!seen.add(relative.packed())) {
                throw new IllegalArgumentException("Border chunk is listed twice");
            }
            for (int width : chunk.localBlendWidths()) {
                if (width < 1 || width > maxBlendWidthBlocks) {
                    throw new IllegalArgumentException("Border blend width exceeds its maximum");
                }
            }
        }
    }

    /** Digest over every field in canonical order. */
    public String rootSha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(ROOT_SCHEMA.getBytes(StandardCharsets.UTF_8));
            byte[] id = capitalId.getBytes(StandardCharsets.UTF_8);
            // Writing the id's length before its bytes keeps the boundary between the id and the
            // integers that follow unambiguous.
            digest.update(ByteBuffer.allocate(4).putInt(id.length).array());
            digest.update(id);
            digest.update(ByteBuffer.allocate(20).putInt(centerChunkX).putInt(centerChunkZ).putInt(cityGroundY)
                    .putInt(maxBlendWidthBlocks).putInt(cityShape.sizeClass().ordinal()).array());
            digest.update(ByteBuffer.allocate(12).putInt(cityShape.widthChunks()).putInt(cityShape.depthChunks())
                    .putInt(cityShape.chunks().size()).array());
            // Shape chunks come from its sorted set, so their order is fixed. Exterior chunks are
            // hashed in list order, so the same chunks listed in another order give another
            // digest.
            for (CityChunk chunk : cityShape.chunks()) {
                digest.update(ByteBuffer.allocate(8).putLong(chunk.packed()).array());
            }
            digest.update(ByteBuffer.allocate(4).putInt(exteriorChunks.size()).array());
            for (ChunkRows chunk : exteriorChunks) {
                // The record takes 8 bytes for the coordinates, 64 for the 16 masks, 4 for the
                // width count and one byte per width; 48 widths make a 124-byte record.
                ByteBuffer buffer = ByteBuffer.allocate(8 + 16 * 4 + 4 + chunk.localBlendWidths().size());
                buffer.putInt(chunk.chunkX()).putInt(chunk.chunkZ());
                chunk.rowMasks().forEach(buffer::putInt);
                buffer.putInt(chunk.localBlendWidths().size());
                chunk.localBlendWidths().forEach(width -> buffer.put((byte) width.intValue()));
                digest.update(buffer.array());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is not expected to happen in
            // practice.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /** The contract must describe exactly this capital: id, centre, ground and shape. */
    public void requireExactCity(CapitalCity city) {
        Objects.requireNonNull(city, "capital");
        // Shape equality is record equality: same size class, same frame and the same chunk set.
        if (!capitalId.equals(city.id()) || centerChunkX != city.centerChunkX() || centerChunkZ != city.centerChunkZ()
                || cityGroundY != city.cityGroundY() || !cityShape.equals(city.shape())) {
            throw new IllegalArgumentException("Flat-capital border contract belongs to another city");
        }
    }
}
