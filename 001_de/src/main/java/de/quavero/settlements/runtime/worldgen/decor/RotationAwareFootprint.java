/*
 * Describes the block cells a decor piece occupies as offsets from an anchor at 0,0. The cells are
 * stored facing north and rotated on demand to any of four horizontal facings. The compact
 * constructor validates and sorts the cells. cells() rotates them, bounds() measures the rotated
 * set, and isChunkContained() checks that every rotated cell lands in the origin's chunk. Codecs
 * for the footprint, each cell and the facing let the data be read from serialized definitions.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record RotationAwareFootprint(List<Cell> northFacingCells) {
    /**
     * Offsets are limited to -8..8 on each axis by both the cell codec and the Cell constructor.
     */
    public static final int MAXIMUM_OFFSET_BLOCKS = 8;
    public static final int MAXIMUM_CELLS = 32;
    /**
     * Decoding builds the record through its validating constructor, so a rejected list (empty,
     * too long, null or duplicate cell, no anchor) becomes a DataResult error instead of a thrown
     * exception; encoding writes the already sorted cell list.
     */
    public static final Codec<RotationAwareFootprint> CODEC = Cell.CODEC.listOf().fieldOf("north_facing_cells").codec().flatXmap(
            cells -> {
                try {
                    return DataResult.success(new RotationAwareFootprint(cells));
                } catch (IllegalArgumentException | NullPointerException exception) {
                    return DataResult.error(exception::getMessage);
                }
            },
            footprint -> DataResult.success(footprint.northFacingCells));

    /**
     * The checks run in this order so the size limits are tested before the per-cell null check,
     * and null cells are rejected before they are hashed for the duplicate test.
     */
    public RotationAwareFootprint {
        if (northFacingCells == null || northFacingCells.isEmpty()) {
            throw new IllegalArgumentException("decor footprint requires at least one cell");
        }
        if (northFacingCells.size() > MAXIMUM_CELLS) {
            throw new IllegalArgumentException("decor footprint exceeds the bounded cell count");
        }
        northFacingCells.forEach(cell -> Objects.requireNonNull(cell, "decor footprint cell"));
        // Duplicates are found by record equality: [(0,0),(1,0),(1,0)] gives a set of size 2
        // against a list of 3 and is rejected.
        if (new HashSet<>(northFacingCells).size() != northFacingCells.size()) {
            throw new IllegalArgumentException("decor footprint contains duplicate cells");
        }
        // Requiring the anchor means every rotated footprint also contains 0,0, since each
        // rotation maps 0,0 to itself.
        if (!northFacingCells.contains(new Cell(0, 0))) {
            throw new IllegalArgumentException("decor footprint must contain anchor cell 0,0");
        }
        // Stores a new sorted list ordered by x then z, so the stored order does not depend on
        // input order.
        northFacingCells = northFacingCells.stream().sorted(Cell.ORDER).toList();
    }

    public static RotationAwareFootprint singleBlock() {
        return new RotationAwareFootprint(List.of(new Cell(0, 0)));
    }

    /**
     * Rotated cells are sorted again because rotation changes their order; for NORTH the result
     * equals the stored list.
     */
    public List<Cell> cells(HorizontalFacing facing) {
        Objects.requireNonNull(facing, "horizontal facing");
        return northFacingCells.stream()
                .map(cell -> rotate(cell, facing))
                .sorted(Cell.ORDER)
                .toList();
    }

    /**
     * The footprint is never empty, so the loop always replaces the sentinel extremes and Bounds
     * never sees an inverted range. Example: cells (0,0),(0,-2) facing EAST rotate to (0,0),(2,0),
     * giving minX 0, minZ 0, maxX 2, maxZ 0.
     */
    public Bounds bounds(HorizontalFacing facing) {
        var cells = cells(facing);
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Cell cell : cells) {
            minX = Math.min(minX, cell.xOffset());
            minZ = Math.min(minZ, cell.zOffset());
            maxX = Math.max(maxX, cell.xOffset());
            maxZ = Math.max(maxZ, cell.zOffset());
        }
        return new Bounds(minX, minZ, maxX, maxZ);
    }

    /**
     * Chunk indices use floorDiv by 16 so negative coordinates fall in the right chunk: block -1
     * is in chunk -1, not 0. Example: origin x 14 with a rotated x offset of +2 reaches block 16,
     * which is in chunk 1, so the method returns false.
     */
    public boolean isChunkContained(int originBlockX, int originBlockZ, HorizontalFacing facing) {
        int originChunkX = Math.floorDiv(originBlockX, 16);
        int originChunkZ = Math.floorDiv(originBlockZ, 16);
        for (Cell cell : cells(facing)) {
            // addExact throws ArithmeticException instead of wrapping when an origin near the int
            // limit plus an offset overflows.
            int x = Math.addExact(originBlockX, cell.xOffset());
            int z = Math.addExact(originBlockZ, cell.zOffset());
            if (Math.floorDiv(x, 16) != originChunkX || Math.floorDiv(z, 16) != originChunkZ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each case turns the offset a further quarter turn with north as negative z: a cell one block
     * north, (0,-1), becomes (1,0) for EAST, (0,1) for SOUTH and (-1,0) for WEST. Only swaps and
     * negations occur, so rotated cells stay within the offset limit.
     */
    private static Cell rotate(Cell cell, HorizontalFacing facing) {
        int x = cell.xOffset();
        int z = cell.zOffset();
        return switch (facing) {
            case NORTH -> cell;
            case EAST -> new Cell(-z, x);
            case SOUTH -> new Cell(-x, -z);
            case WEST -> new Cell(z, -x);
        };
    }

    public record Cell(int xOffset, int zOffset) {
        /**
         * Sort order shared by the stored and rotated lists: by x offset, then by z offset.
         */
        private static final Comparator<Cell> ORDER = Comparator.comparingInt(Cell::xOffset)
                .thenComparingInt(Cell::zOffset);
        public static final Codec<Cell> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(-MAXIMUM_OFFSET_BLOCKS, MAXIMUM_OFFSET_BLOCKS)
                        .fieldOf("x")
                        .forGetter(Cell::xOffset),
                Codec.intRange(-MAXIMUM_OFFSET_BLOCKS, MAXIMUM_OFFSET_BLOCKS)
                        .fieldOf("z")
                        .forGetter(Cell::zOffset)
        ).apply(instance, Cell::new));

        /**
         * Repeats the codec's range check so cells built in code obey the same -8..8 limit.
         */
        public Cell {
            if (Math.abs(xOffset) > MAXIMUM_OFFSET_BLOCKS || Math.abs(zOffset) > MAXIMUM_OFFSET_BLOCKS) {
                throw new IllegalArgumentException("decor footprint offset outside supported range");
            }
        }
    }

    /**
     * Rejects a minimum above its maximum on either axis; equal values are allowed, as for a
     * single-block footprint.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("inverted decor bounds");
            }
        }
    }

    public enum HorizontalFacing {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        /**
         * Decoding trims the text and upper-cases it with the root locale, so " East " reads as
         * EAST; any other name yields an error result instead of the exception from valueOf.
         * Encoding writes the lower-case name.
         */
        public static final Codec<HorizontalFacing> CODEC = Codec.STRING.comapFlatMap(
                value -> {
                    try {
                        return DataResult.success(valueOf(value.trim().toUpperCase(Locale.ROOT)));
                    } catch (RuntimeException exception) {
                        return DataResult.error(() -> "unknown horizontal facing " + value);
                    }
                },
                facing -> facing.name().toLowerCase(Locale.ROOT));
    }
}
