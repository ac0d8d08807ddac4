/*
 * Pins the identifiers, template hash, size and block count of one legacy template. From an origin
 * and a quarter rotation it derives the world block positions, the bounding box and the packed
 * chunk slices those blocks touch. descriptor builds a LegacyPartMigrationDescriptor from these
 * values, and the descriptor constructor recomputes them with the same functions. All geometry
 * passes through transform, which rotates template x and z about the origin without mirroring.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Immutable contract for the legacy trader enclosure.
 */
public final class LegacyTraderEnclosureContract {
    public static final String MIGRATION_ID = "b7_settlements:legacy/haendler1_part_1_v1";
    public static final String LOGICAL_ASSET_ID = "b7_settlements:haendler1";
    public static final String TEMPLATE_ID = "b7_settlements:building/haendler1/part_1";
    public static final String TEMPLATE_SHA256 =
            "d246317f76ded311b8b1c3d271ae5f7f025db83e78ba4727aa704aa95815ef07";
    public static final int TEMPLATE_WIDTH = 44;
    public static final int TEMPLATE_HEIGHT = 3;
    public static final int TEMPLATE_DEPTH = 44;
    /**
     * The three category counts below sum to this total: 172 + 316 + 20 = 508.
     */
    public static final int EXPECTED_BLOCK_COUNT = 508;
    public static final int EXPECTED_GRASS_COUNT = 172;
    public static final int EXPECTED_IRON_NETTING_COUNT = 316;
    public static final int EXPECTED_DOOR_COUNT = 20;

    private LegacyTraderEnclosureContract() {
    }

    public static LegacyPartMigrationDescriptor descriptor(
            UUID settlementUuid,
            WorldPoint origin,
            Geometry.QuarterRotation rotation) {
        // Uses placement seed 0 when none is given.
        return descriptor(settlementUuid, origin, rotation, 0L);
    }

    public static LegacyPartMigrationDescriptor descriptor(
            UUID settlementUuid,
            WorldPoint origin,
            Geometry.QuarterRotation rotation,
            long placementSeed) {
        BlockBox worldBounds = expectedWorldBounds(origin, rotation);
        return new LegacyPartMigrationDescriptor(
                new LegacyPartMigrationKey(settlementUuid, MIGRATION_ID), LOGICAL_ASSET_ID, TEMPLATE_ID,
                TEMPLATE_SHA256, origin, worldBounds, rotation, false, TEMPLATE_WIDTH, TEMPLATE_HEIGHT,
                TEMPLATE_DEPTH, EXPECTED_BLOCK_COUNT, placementSeed,
                expectedChunkSlices(origin, rotation));
    }

    /**
     * Exact 508-cell perimeter: every edge cell at ground level, plus the two upper layers on every edge cell
     * except the four corners.
     */
    public static List<Geometry.BlockPosition> expectedWorldPositions(WorldPoint origin,
            Geometry.QuarterRotation rotation) {
        if (origin == null) throw new IllegalArgumentException("origin is required");
        if (rotation == null) throw new IllegalArgumentException("rotation is required");
        var result = new ArrayList<Geometry.BlockPosition>(EXPECTED_BLOCK_COUNT);
        for (int x = 0; x < TEMPLATE_WIDTH; x++) {
            for (int z = 0; z < TEMPLATE_DEPTH; z++) {
                // Only the rim of the 44x44 footprint is emitted: 172 rim cells at y 0, plus the
                // 168 non-corner rim cells again at y 1 and 2, giving 172 + 336 = 508.
                boolean edge = x == 0 || x == TEMPLATE_WIDTH - 1
                        || z == 0 || z == TEMPLATE_DEPTH - 1;
                if (!edge) continue;
                result.add(transform(origin, rotation, x, 0, z));
                boolean corner = (x == 0 || x == TEMPLATE_WIDTH - 1)
                        && (z == 0 || z == TEMPLATE_DEPTH - 1);
                if (!corner) {
                    result.add(transform(origin, rotation, x, 1, z));
                    result.add(transform(origin, rotation, x, 2, z));
                }
            }
        }
        // Sorting by BlockPosition's natural order makes the returned list deterministic for a
        // given origin and rotation.
        result.sort(Comparator.naturalOrder());
        if (result.size() != EXPECTED_BLOCK_COUNT) {
            throw new IllegalStateException("pinned trader supplement geometry changed: " + result.size());
        }
        return List.copyOf(result);
    }

    public static BlockBox expectedWorldBounds(WorldPoint origin, Geometry.QuarterRotation rotation) {
        // These four template points cover all four x/z corners of the footprint and both y
        // extremes, so their min and max give the full box after any quarter rotation. With NORTH
        // at origin (100, 64, 200), the box runs from (100, 64, 200) to (143, 66, 243).
        var corners = List.of(
                transform(origin, rotation, 0, 0, 0),
                transform(origin, rotation, TEMPLATE_WIDTH - 1, 0, 0),
                transform(origin, rotation, 0, TEMPLATE_HEIGHT - 1, TEMPLATE_DEPTH - 1),
                transform(origin, rotation, TEMPLATE_WIDTH - 1, TEMPLATE_HEIGHT - 1, TEMPLATE_DEPTH - 1));
        return new BlockBox(
                corners.stream().mapToInt(Geometry.BlockPosition::x).min().orElseThrow(),
                corners.stream().mapToInt(Geometry.BlockPosition::y).min().orElseThrow(),
                corners.stream().mapToInt(Geometry.BlockPosition::z).min().orElseThrow(),
                corners.stream().mapToInt(Geometry.BlockPosition::x).max().orElseThrow(),
                corners.stream().mapToInt(Geometry.BlockPosition::y).max().orElseThrow(),
                corners.stream().mapToInt(Geometry.BlockPosition::z).max().orElseThrow());
    }

    /**
     * With NORTH at origin x 100, z 200, the blocks span chunks x 6..8 and z 12..15, but chunks
     * (7, 13) and (7, 14) hold only interior cells, so ten slices result. The TreeSet removes
     * duplicates and orders the slices by packed value.
     */
    public static List<Long> expectedChunkSlices(WorldPoint origin, Geometry.QuarterRotation rotation) {
        var slices = new TreeSet<Long>();
        for (var position : expectedWorldPositions(origin, rotation)) {
            slices.add(packChunk(
                    Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16)));
        }
        return List.copyOf(slices);
    }

    /**
     * Chunk x fills the low 32 bits and chunk z the high 32 bits, masked so that a negative x does
     * not sign-extend into z. For example, chunkX -1 and chunkZ 2 pack to 0x2_FFFF_FFFF, and
     * unpackChunkX's int cast returns -1.
     */
    public static long packChunk(int chunkX, int chunkZ) {
        return (chunkX & 0xffff_ffffL) | ((chunkZ & 0xffff_ffffL) << 32);
    }

    public static int unpackChunkX(long packedSlice) {
        return (int) packedSlice;
    }

    public static int unpackChunkZ(long packedSlice) {
        return (int) (packedSlice >>> 32);
    }

    private static Geometry.BlockPosition transform(WorldPoint origin, Geometry.QuarterRotation rotation, int x,
            int y, int z) {
        // Template (x, z) maps to (x, z) for NORTH, (-z, x) for EAST, (-x, -z) for SOUTH and (z,
        // -x) for WEST. For EAST, template (43, 0) lands at origin x + 0, z + 43. addExact throws
        // ArithmeticException instead of wrapping near int limits.
        int rotatedX = switch (rotation) {
            case NORTH -> x;
            case EAST -> -z;
            case SOUTH -> -x;
            case WEST -> z;
        };
        int rotatedZ = switch (rotation) {
            case NORTH -> z;
            case EAST -> x;
            case SOUTH -> -z;
            case WEST -> -x;
        };
        return new Geometry.BlockPosition(
                Math.addExact(origin.x(), rotatedX), Math.addExact(origin.y(), y),
                Math.addExact(origin.z(), rotatedZ));
    }
}
