/*
 * Maps a block position to a macro zone in the v3 ring layout, and answers whether a whole
 * rectangle certainly lies in one zone. sample follows distance to a radial band whose boundaries
 * move with seeded angular noise, then takes the arc at the warped angle, or hashes an outer-field
 * cell past the last band. conservativelyContains does not evaluate the noise: it widens every
 * boundary by the largest amount the noise or warp can reach. Both rely on the same angleUnits,
 * arc order and band rotation, so a change to one side must be made to the other.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Objects;

/**
 * Samples the shared-ring topology (layout v3).
 *
 * <p>A point's distance from the origin picks the radial band; every ring boundary is shifted by
 * one coherent angular noise of at most {@code boundaryNoiseAmplitudeBlocks}. Inside a band the
 * point's angle, warped by the factory's radial warp (at most {@code angularWarpUnits}) and turned
 * back by the band rotation, picks the arc. Beyond the last core radius the outer field assigns each large cell one zone of
 * the outermost band.
 */
public final class MacroZoneV3Sampler {
    private static final int TURN = ZoneTopologyV3.TURN_UNITS;
    /**
     * The boundary noise has this many value cells around one full turn, and wraps so the last
     * cell blends into the first.
     */
    private static final int RING_NOISE_CELLS = 32;
    /**
     * Scales the top 53 bits of a hash into [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0D / (1L << 53);
    private static final long CELL_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long OUTER_X_GAMMA = 0xC2B2AE3D27D4EB4FL;
    private static final long OUTER_Z_GAMMA = 0x165667B19E3779F9L;

    private MacroZoneV3Sampler() {
    }

    public static MacroZone sample(ZoneTopologyV3 topology, long worldSeed, int blockX, int blockZ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        long dx = (long) blockX - topology.origin().x();
        long dz = (long) blockZ - topology.origin().z();
        // The origin returns START_FOREST directly; angleUnits would divide by a zero norm there.
        if ((dx | dz) == 0L) {
            return MacroZone.START_FOREST;
        }
        int angle = angleUnits(dx, dz);
        double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
        // One offset per angle moves every band boundary by the same amount, so bands cannot cross
        // each other at a given angle.
        double offset = ringOffset(topology, worldSeed, angle);
        List<ZoneTopologyV3.RadialBand> bands = topology.coreBands();
        for (ZoneTopologyV3.RadialBand band : bands) {
            // The first band in list order whose shifted outer radius exceeds the distance wins; a
            // point past all of them falls to the outer field.
            if (distance < band.outerRadiusBlocks() + offset) {
                // The warp uses the truncated distance, so all points in one band at the same
                // radius share one warp.
                int warped = Math.floorMod(angle + angularWarp(topology, worldSeed, (int) distance), TURN);
                return arcAt(band, warped);
            }
        }
        return outerZone(topology, worldSeed, blockX, blockZ);
    }

    /**
     * True only when the whole rectangle lies in {@code zone} for every value the boundary noise
     * and the angular warp can take.
     */
    public static boolean conservativelyContains(
            ZoneTopologyV3 topology,
            MacroZone zone,
            int minX,
            int minZ,
            int maxX,
            int maxZ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        Objects.requireNonNull(zone, "macro zone");
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("rectangle minimum exceeds maximum");
        }
        long centerX = topology.origin().x();
        long centerZ = topology.origin().z();
        // far* is the offset of the rectangle's point closest to the origin (0 when the origin's
        // coordinate lies inside the span), near* the farthest corner's; with origin x 0 and x
        // from 10 to 30, farX is 10 and nearX 30.
        long farX = centerX < minX ? minX - centerX : centerX > maxX ? centerX - maxX : 0L;
        long farZ = centerZ < minZ ? minZ - centerZ : centerZ > maxZ ? centerZ - maxZ : 0L;
        long nearX = Math.max(Math.abs((long) minX - centerX), Math.abs((long) maxX - centerX));
        long nearZ = Math.max(Math.abs((long) minZ - centerZ), Math.abs((long) maxZ - centerZ));
        double minimumDistance = Math.sqrt((double) farX * farX + (double) farZ * farZ);
        double maximumDistance = Math.sqrt((double) nearX * nearX + (double) nearZ * nearZ);
        int amplitude = topology.boundaryNoiseAmplitudeBlocks();
        List<ZoneTopologyV3.RadialBand> bands = topology.coreBands();
        int inner = 0;
        for (int index = 0; index < bands.size(); index++) {
            ZoneTopologyV3.RadialBand band = bands.get(index);
            // The first band has no inner boundary; every other one is pushed out by the noise.
            double innerLimit = index == 0 ? 0.0D : inner + (double) amplitude;
            double outerLimit = band.outerRadiusBlocks() - (double) amplitude;
            if (minimumDistance >= innerLimit && maximumDistance < outerLimit) {
                return bandContains(band, zone, topology.angularWarpUnits(), minX, minZ, maxX, maxZ,
                        centerX, centerZ);
            }
            inner = band.outerRadiusBlocks();
        }
        // The outer field: the rectangle must lie wholly past the noisy core edge and in one cell.
        if (minimumDistance < topology.outerField().startRadiusBlocks() + amplitude) {
            return false;
        }
        int cell = topology.outerField().cellSizeBlocks();
        if (Math.floorDiv(minX, cell) != Math.floorDiv(maxX, cell)
                || Math.floorDiv(minZ, cell) != Math.floorDiv(maxZ, cell)) {
            return false;
        }
        // The outer zone does not depend on the seed beyond the cell, but the caller gives none;
        // only an outermost band made of this one zone is certain.
        ZoneTopologyV3.RadialBand outermost = bands.get(bands.size() - 1);
        return outermost.arcs().size() == 1 && outermost.arcs().get(0).zone() == zone;
    }

    private static boolean bandContains(
            ZoneTopologyV3.RadialBand band,
            MacroZone zone,
            int warpUnits,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            long centerX,
            long centerZ) {
        // A one-arc band covers every angle, so no angle test is needed.
        if (band.arcs().size() == 1) {
            return band.arcs().get(0).zone() == zone;
        }
        // A rectangle around the origin spans every angle.
        if (centerX >= minX && centerX <= maxX && centerZ >= minZ && centerZ <= maxZ) {
            return false;
        }
        // The rectangle's angular extent is the smallest arc over its four corners.
        int[] corners = {
                angleUnits(minX - centerX, minZ - centerZ),
                angleUnits(maxX - centerX, minZ - centerZ),
                angleUnits(minX - centerX, maxZ - centerZ),
                angleUnits(maxX - centerX, maxZ - centerZ)
        };
        // Each corner is tried as the start of a counter-clockwise arc reaching all four; the
        // shortest one is the rectangle's angular extent, and this also handles a rectangle
        // straddling angle 0.
        int bestStart = 0;
        int bestSpan = TURN;
        for (int start : corners) {
            int span = 0;
            for (int other : corners) {
                span = Math.max(span, Math.floorMod(other - start, TURN));
            }
            if (span < bestSpan) {
                bestSpan = span;
                bestStart = start;
            }
        }
        // Widen by the warp and one unit of rounding on both sides, then test against the arc.
        long from = (long) bestStart - warpUnits - 1L;
        long span = (long) bestSpan + 2L * warpUnits + 2L;
        // A widened span of a full turn or more could touch every arc.
        if (span >= TURN) {
            return false;
        }
        int cursor = band.rotationUnits();
        // Arcs are laid end to end from the band rotation; only the first arc of the requested
        // zone is tested, and the widened range must start and end inside it. Example: an arc at
        // 100 spanning 200 and from 150 with span 40 give offset 50, and 90 < 200 holds.
        for (ZoneTopologyV3.ZoneArc arc : band.arcs()) {
            if (arc.zone() == zone) {
                long offset = Math.floorMod(from - cursor, (long) TURN);
                return offset + span < arc.spanUnits();
            }
            cursor += arc.spanUnits();
        }
        return false;
    }

    /** The arc of the band at the (already warped) angle, measured from the band rotation. */
    private static MacroZone arcAt(ZoneTopologyV3.RadialBand band, int angle) {
        // Spans are summed until the local angle falls below the running total; an angle at or
        // past the total span returns the last arc.
        int local = Math.floorMod(angle - band.rotationUnits(), TURN);
        int cursor = 0;
        for (ZoneTopologyV3.ZoneArc arc : band.arcs()) {
            cursor += arc.spanUnits();
            if (local < cursor) {
                return arc.zone();
            }
        }
        return band.arcs().get(band.arcs().size() - 1).zone();
    }

    private static MacroZone outerZone(ZoneTopologyV3 topology, long worldSeed, int blockX, int blockZ) {
        ZoneTopologyV3.OuterField field = topology.outerField();
        long cellX = Math.floorDiv(blockX, field.cellSizeBlocks());
        long cellZ = Math.floorDiv(blockZ, field.cellSizeBlocks());
        List<ZoneTopologyV3.ZoneArc> arcs = topology.coreBands().get(topology.coreBands().size() - 1).arcs();
        // Every block in one cell gives the same hash, and each arc of the outermost band is
        // equally likely whatever its span; floorMod keeps a negative hash a valid index.
        long hash = MacroZoneSampler.mix64(worldSeed ^ field.salt()
                ^ cellX * OUTER_X_GAMMA ^ cellZ * OUTER_Z_GAMMA);
        return arcs.get((int) Math.floorMod(hash, (long) arcs.size())).zone();
    }

    /**
     * Angle of the offset in turn units on the diamond parameterisation the topology factory
     * places its anchors with: 0 on +x, a quarter turn on +z, linear in dz/(|dx|+|dz|) within a
     * quadrant. It is monotonic in the true angle.
     */
    static int angleUnits(long dx, long dz) {
        // Quadrants are split so each axis belongs to exactly one case: (-3, 0) takes the third
        // branch and gives two quarters, (0, -5) the fourth and gives three. A value that rounds
        // up to a full turn wraps to 0.
        double norm = (double) Math.abs(dx) + (double) Math.abs(dz);
        int quarter = TURN / 4;
        double turn;
        if (dx > 0L && dz >= 0L) {
            turn = dz / norm;
        } else if (dx <= 0L && dz > 0L) {
            turn = 1.0D + -dx / norm;
        } else if (dx < 0L) {
            turn = 2.0D + -dz / norm;
        } else {
            turn = 3.0D + dx / norm;
        }
        return Math.floorMod((int) Math.round(turn * quarter), TURN);
    }

    private static double ringOffset(ZoneTopologyV3 topology, long worldSeed, int angle) {
        int amplitude = topology.boundaryNoiseAmplitudeBlocks();
        // A zero amplitude skips hashing, and every ring stays at its nominal radius.
        if (amplitude == 0) {
            return 0.0D;
        }
        return angularNoise(worldSeed ^ topology.boundarySalt(), angle, RING_NOISE_CELLS) * amplitude;
    }

    /**
     * The topology factory's angular warp at a radius: noise cells of 768 blocks of radius,
     * smoothstep-blended, scaled to at most {@code angularWarpUnits}. Anchors are placed at
     * {@code rotation + arc centre - warp}, so adding the warp back finds their arc.
     */
    private static int angularWarp(ZoneTopologyV3 topology, long worldSeed, int radiusBlocks) {
        int warp = topology.angularWarpUnits();
        if (warp == 0) {
            return 0;
        }
        // Example: radius 1152 gives noise position 1.5, cell 1, fraction 0.5 and eased 0.5, so
        // the warp is the mean of cells 1 and 2 scaled by warp and rounded.
        double noiseCell = radiusBlocks / 768.0D;
        int cell = (int) Math.floor(noiseCell);
        double fraction = noiseCell - cell;
        long seed = worldSeed ^ topology.boundarySalt();
        double start = radialNoise(seed, cell);
        double end = radialNoise(seed, cell + 1);
        double eased = fraction * fraction * (3.0D - 2.0D * fraction);
        return (int) Math.round((start + (end - start) * eased) * warp);
    }

    private static double radialNoise(long seed, int cell) {
        long value = MacroZoneSampler.mix64(seed + cell * 0x94d049bb133111ebL);
        return (value >>> 11) * 0x1.0p-53D * 2.0D - 1.0D;
    }

    /** Periodic value noise over the turn in [-1, 1), quintic-faded between cells. */
    private static double angularNoise(long state, int angle, int cells) {
        double position = (double) angle * cells / TURN;
        // The angle from angleUnits is never negative here, so the int cast floors; with 32 cells,
        // position 31.5 blends cell 31 with cell 0.
        int cell = (int) position;
        double fraction = position - cell;
        double left = unitNoise(state, Math.floorMod(cell, cells));
        double right = unitNoise(state, Math.floorMod(cell + 1, cells));
        // The quintic fade has zero first and second slope at both cell ends, so the noise has no
        // kink at a cell border; at 0.5 it gives 0.5.
        double smooth = fraction * fraction * fraction * (fraction * (fraction * 6.0D - 15.0D) + 10.0D);
        return left + (right - left) * smooth;
    }

    private static double unitNoise(long state, int cell) {
        long hash = MacroZoneSampler.mix64(state + cell * CELL_GAMMA);
        return ((hash >>> 11) * HASH_TO_UNIT) * 2.0D - 1.0D;
    }
}
