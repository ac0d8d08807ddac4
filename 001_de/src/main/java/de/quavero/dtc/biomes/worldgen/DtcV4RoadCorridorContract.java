/*
 * Describes straight road corridor segments and answers column questions about them: which segment
 * is nearest, whether a column or a box touches the paved band, and what ground height an
 * earthwork corridor wants. Every query goes through nearest, which projects the column centre
 * onto each segment and keeps the closest one. Provider supplies the pieces for a chunk.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Limits and column queries for road corridor pieces.
 */
public final class DtcV4RoadCorridorContract {
    /**
     * Used in targetGroundY beyond the half width: ground above the road is cut down to at most
     * 1.0 block of rise per block outward, and ground below it is filled up to at most 0.6 blocks
     * of drop per block outward.
     */
    public static final double CUT_SLOPE = 1.0;
    public static final double FILL_SLOPE = 0.6;
    /**
     * Upper bounds enforced by the Piece constructor.
     */
    public static final double MAX_HALF_WIDTH = 16.0;
    public static final int MAX_BLEND_BLOCKS = 48;

    private DtcV4RoadCorridorContract() {
    }

    /**
     * Only EARTHWORK pieces produce a target ground in targetGroundY.
     */
    public enum Kind {
        EARTHWORK,
        /** Leaves the ground unchanged. */
        BRIDGE,
        /** Leaves the ground unchanged. */
        TUNNEL
    }

    /** One straight corridor segment. */
    public record Piece(
            double x0,
            double z0,
            int y0,
            double x1,
            double z1,
            int y1,
            Kind kind,
            double halfWidthBlocks,
            int blendBlocks) {
        /**
         * The negated range test also rejects a NaN half width, because comparisons with NaN are
         * false. y0 and y1 are not range checked here.
         */
        public Piece {
            Objects.requireNonNull(kind, "piece kind");
            if (!(halfWidthBlocks >= 0.5 && halfWidthBlocks <= MAX_HALF_WIDTH)) {
                throw new IllegalArgumentException("corridor half width is invalid");
            }
            if (blendBlocks < 0 || blendBlocks > MAX_BLEND_BLOCKS) {
                throw new IllegalArgumentException("corridor blend width is invalid");
            }
            if (!Double.isFinite(x0) || !Double.isFinite(z0)
                    || !Double.isFinite(x1) || !Double.isFinite(z1)) {
                throw new IllegalArgumentException("corridor piece coordinates are invalid");
            }
        }

        /**
         * Distance beyond which targetGroundY ignores the piece; a half width of 4 with a blend of
         * 12 gives 16.
         */
        public double influenceBlocks() {
            return halfWidthBlocks + blendBlocks;
        }

        /**
         * Conservative test: the segment's axis-aligned extent, grown by the influence plus one
         * block, is compared with the box, and maxX + 1 and maxZ + 1 count the far edge blocks'
         * full width.
         */
        public boolean influencesBox(int minX, int minZ, int maxX, int maxZ) {
            double reach = influenceBlocks() + 1.0;
            return Math.min(x0, x1) - reach <= maxX + 1
                    && Math.max(x0, x1) + reach >= minX
                    && Math.min(z0, z1) - reach <= maxZ + 1
                    && Math.max(z0, z1) + reach >= minZ;
        }
    }

    /** Supplies the corridor pieces for one chunk. */
    public interface Provider {
        List<Piece> piecesForChunk(int chunkX, int chunkZ);

        long worldSeed();

        /** Revision of the supplied piece data; 0 by default. */
        default long revision() {
            return 0L;
        }
    }

    /** Nearest piece to a column, with distance and segment parameter. */
    public record Nearest(Piece piece, double distance, double parameter) {
        /**
         * Interpolates y0 to y1 by the segment parameter and floors it. With y0 64 and y1 70,
         * parameter 0.5 gives 67 and 0.25 gives 65.5, floored to 65.
         */
        public int roadY() {
            return (int) Math.floor(
                    piece.y0() + (piece.y1() - piece.y0()) * parameter);
        }
    }

    /**
     * Measures from the column centre (+0.5). Returns null when the list is empty.
     */
    public static Nearest nearest(List<Piece> pieces, int blockX, int blockZ) {
        double x = blockX + 0.5;
        double z = blockZ + 0.5;
        Piece best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        double bestParameter = 0.0;
        for (Piece piece : pieces) {
            double dx = piece.x1() - piece.x0();
            double dz = piece.z1() - piece.z0();
            double length2 = dx * dx + dz * dz;
            double parameter;
            // A segment shorter than about 3e-5 blocks is treated as the point (x0, z0) to avoid
            // dividing by a near-zero length.
            if (length2 <= 1.0e-9) {
                parameter = 0.0;
            } else {
                parameter = Math.max(0.0, Math.min(1.0,
                        ((x - piece.x0()) * dx + (z - piece.z0()) * dz) / length2));
            }
            double nearestX = piece.x0() + dx * parameter;
            double nearestZ = piece.z0() + dz * parameter;
            double distance = Math.hypot(x - nearestX, z - nearestZ);
            // The 1e-9 margin keeps the earlier piece when distances tie.
            if (distance < bestDistance - 1.0e-9) {
                best = piece;
                bestDistance = distance;
                bestParameter = parameter;
            }
        }
        if (best == null) {
            return null;
        }
        return new Nearest(best, bestDistance, bestParameter);
    }

    /** True when the column lies within the nearest piece's half width. */
    public static boolean pavedColumn(List<Piece> pieces, int blockX, int blockZ) {
        Nearest nearest = nearest(pieces, blockX, blockZ);
        return nearest != null && nearest.distance() <= nearest.piece().halfWidthBlocks();
    }

    /**
     * Tests sampled columns of a block box, including its far edges, against
     * the paved band.
     */
    public static boolean pavedBandTouchesBox(
            List<Piece> pieces, int minX, int minZ, int maxX, int maxZ) {
        // An empty list or inverted bounds give false without sampling.
        if (pieces.isEmpty() || minX > maxX || minZ > maxZ) {
            return false;
        }
        // Axes longer than 32 blocks are sampled on every second column.
        int box = 32;
        // An axis up to 32 blocks long gets step 1; a longer axis gets step 2. With the loop's
        // upper limit and the clamp, maxX is still sampled: for x 0..39 the samples are 0, 2, ...,
        // 38 and then 40 clamped to 39.
        int countX = Math.max(1, ((maxX - minX + 1) + box - 1) / box);
        int countZ = Math.max(1, ((maxZ - minZ + 1) + box - 1) / box);
        int stepX = Math.min(countX, 2);
        int stepZ = Math.min(countZ, 2);
        for (int x = minX; x <= maxX + stepX - 1; x += stepX) {
            int sampleX = Math.min(x, maxX);
            for (int z = minZ; z <= maxZ + stepZ - 1; z += stepZ) {
                if (pavedColumn(pieces, sampleX, Math.min(z, maxZ))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ground Y an earthwork corridor asks for at one column, or empty when
     * the natural ground stays.
     */
    public static OptionalInt targetGroundY(
            List<Piece> pieces, int blockX, int blockZ, int naturalGroundY) {
        Nearest nearest = nearest(pieces, blockX, blockZ);
        if (nearest == null) {
            return OptionalInt.empty();
        }
        Piece piece = nearest.piece();
        // Columns beyond the influence, and bridge or tunnel pieces, keep their natural ground.
        if (nearest.distance() > piece.influenceBlocks() || piece.kind() != Kind.EARTHWORK) {
            return OptionalInt.empty();
        }
        int roadY = nearest.roadY();
        int targetGroundY;
        // Inside the half width the ground is set just below the road, whatever the natural height
        // is.
        if (nearest.distance() <= piece.halfWidthBlocks()) {
            // Ground sits one block below the road surface.
            targetGroundY = roadY - 1;
        } else {
            // Example with half width 3, distance 5 and roadY 70: outside is 2. With natural
            // ground 80, the offset is min(2, 10) = 2, giving 72. With natural ground 60, the
            // offset is max(-1.2, -10) = -1.2, and ceil(68.8) gives 69.
            double outside = nearest.distance() - piece.halfWidthBlocks();
            double natural = naturalGroundY - roadY;
            double offset = Math.max(
                    -(outside * FILL_SLOPE),
                    Math.min(outside * CUT_SLOPE, natural));
            // Rounding is toward roadY: floor for a positive offset, ceil for a negative one.
            targetGroundY = offset >= 0.0
                    ? (int) Math.floor(roadY + offset)
                    : (int) Math.ceil(roadY + offset);
        }
        // Empty rather than a value equal to the natural ground, so callers only see real changes.
        return targetGroundY == naturalGroundY
                ? OptionalInt.empty()
                : OptionalInt.of(targetGroundY);
    }
}
