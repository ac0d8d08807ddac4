/*
 * Maps block positions to macro zones. sample classifies a single block, and
 * conservativelyContains decides whether a whole rectangle surely lies in one zone. Both hand off
 * to MacroZoneV3Sampler when the layout carries a shared topology; otherwise they use the
 * snapshot's origin, ring radii and noise amplitude. radiusOffset, used only by sample, shifts
 * every ring radius by the same seeded amount for a given direction, so the same seed, salt and
 * layout version always give the same result. conservativelyContains does not compute the noise;
 * it allows the full amplitude instead.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Objects;

/**
 * Radial partition into macro zones around the layout origin, with coherent angular
 * noise shifting the ring boundaries.
 */
public final class MacroZoneSampler {
    /**
     * The power-of-two count lets cell indices wrap around the circle with a bit mask.
     */
    private static final int ANGULAR_NOISE_CELLS = 32;
    private static final int ANGULAR_NOISE_MASK = ANGULAR_NOISE_CELLS - 1;
    /**
     * The direction coordinate built in radiusOffset runs over 0..4, so each unit gets 8 of the 32
     * cells.
     */
    private static final double ANGULAR_CELLS_PER_QUADRANT = ANGULAR_NOISE_CELLS / 4.0D;
    /**
     * 2^-53, which scales a 53-bit value into [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0D / (1L << 53);
    private static final long CELL_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long LAYOUT_GAMMA = 0xD1B54A32D192ED03L;

    private MacroZoneSampler() {
    }

    public static MacroZone sample(
            ZoneLayoutSnapshot layout,
            long worldSeed,
            int blockX,
            int blockZ) {
        Objects.requireNonNull(layout, "zone layout snapshot");
        if (layout.sharedTopology().isPresent()) {
            return MacroZoneV3Sampler.sample(
                    layout.sharedTopology().orElseThrow(), worldSeed, blockX, blockZ);
        }
        long dx = (long) blockX - layout.origin().x();
        long dz = (long) blockZ - layout.origin().z();
        // The origin is start forest whatever the noise.
        if ((dx | dz) == 0L) {
            return MacroZone.START_FOREST;
        }
        List<ZoneLayoutSnapshot.RingBoundary> rings = layout.ringBoundaries();
        int amplitude = layout.noiseAmplitudeBlocks();
        // The offset never exceeds the amplitude in size, so a point beyond ring 3's radius plus
        // the amplitude on either axis lies outside every shifted boundary, and the noise need not
        // be computed.
        double largestRadius = (double) rings.get(3).outerRadiusBlocks() + amplitude;
        if (dx > largestRadius || dx < -largestRadius
                || dz > largestRadius || dz < -largestRadius) {
            return MacroZone.RADIOACTIVE;
        }
        // Squared distances avoid a square root. All four rings get the same offset, so their
        // order is kept in any direction where the base radii increase.
        double distanceSquared = (double) dx * dx + (double) dz * dz;
        double offset = radiusOffset(layout, worldSeed, dx, dz);
        double innerRadius = rings.get(0).outerRadiusBlocks() + offset;
        if (distanceSquared < innerRadius * innerRadius) {
            return MacroZone.START_FOREST;
        }
        double burntRadius = rings.get(1).outerRadiusBlocks() + offset;
        if (distanceSquared < burntRadius * burntRadius) {
            return MacroZone.BURNT_FOREST;
        }
        double desertRadius = rings.get(2).outerRadiusBlocks() + offset;
        if (distanceSquared < desertRadius * desertRadius) {
            return MacroZone.DESERT;
        }
        double snowRadius = rings.get(3).outerRadiusBlocks() + offset;
        if (distanceSquared < snowRadius * snowRadius) {
            return MacroZone.SNOW;
        }
        return MacroZone.RADIOACTIVE;
    }

    /**
     * Returns true only when one continuous annulus definitely contains the entire
     * rectangle after applying the worst interpolation excursion of coherent angular
     * noise.
     */
    public static boolean conservativelyContains(
            ZoneLayoutSnapshot layout,
            MacroZone zone,
            int minX,
            int minZ,
            int maxX,
            int maxZ) {
        Objects.requireNonNull(layout, "zone layout snapshot");
        Objects.requireNonNull(zone, "macro zone");
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("rectangle minimum exceeds maximum");
        }
        if (layout.sharedTopology().isPresent()) {
            return MacroZoneV3Sampler.conservativelyContains(
                    layout.sharedTopology().orElseThrow(), zone, minX, minZ, maxX, maxZ);
        }
        long centerX = layout.origin().x();
        long centerZ = layout.origin().z();
        // farX/farZ are the per-axis gaps from the origin to the nearest rectangle edge (0 when
        // the origin lies within that span), and nearX/nearZ reach the farther edge. Example:
        // origin x 0 and rectangle x 10..20 give farX 10 and nearX 20.
        long farX = centerX < minX ? minX - centerX : centerX > maxX ? centerX - maxX : 0L;
        long farZ = centerZ < minZ ? minZ - centerZ : centerZ > maxZ ? centerZ - maxZ : 0L;
        long nearX = Math.max(Math.abs((long) minX - centerX), Math.abs((long) maxX - centerX));
        long nearZ = Math.max(Math.abs((long) minZ - centerZ), Math.abs((long) maxZ - centerZ));
        double minimumDistanceSquared = (double) farX * farX + (double) farZ * farZ;
        double maximumDistanceSquared = (double) nearX * nearX + (double) nearZ * nearZ;

        int zoneIndex = zone.progressionIndex();
        int amplitude = layout.noiseAmplitudeBlocks();
        List<ZoneLayoutSnapshot.RingBoundary> rings = layout.ringBoundaries();
        // The zone's inner boundary can move outward by up to the amplitude, so even the nearest
        // point must lie beyond the previous ring's radius plus the amplitude.
        if (zoneIndex > 0) {
            double innerLimit = (double) rings.get(zoneIndex - 1).outerRadiusBlocks() + amplitude;
            if (minimumDistanceSquared < innerLimit * innerLimit) {
                return false;
            }
        }
        // The outer boundary can move inward by the amplitude, so the farthest corner must stay
        // inside that. A non-positive limit means the zone may vanish in some direction. Zones
        // whose index is at or past the ring count have no outer limit.
        if (zoneIndex < rings.size()) {
            double outerLimit = (double) rings.get(zoneIndex).outerRadiusBlocks() - amplitude;
            return outerLimit > 0.0D && maximumDistanceSquared < outerLimit * outerLimit;
        }
        return true;
    }

    static double radiusOffset(
            ZoneLayoutSnapshot layout,
            long worldSeed,
            long dx,
            long dz) {
        int amplitude = layout.noiseAmplitudeBlocks();
        if (amplitude == 0 || (dx | dz) == 0L) {
            return 0.0D;
        }
        // Direction is mapped onto a diamond coordinate in [0, 4) with no trigonometry: (1,0)
        // gives 0, (0,1) gives 1, (-1,0) gives 2 and (0,-1) gives -1+4=3. The value is continuous
        // all the way around.
        double norm = (double) Math.abs(dx) + (double) Math.abs(dz);
        double remapped;
        if (dx >= 0L) {
            remapped = dz / norm;
            if (remapped < 0.0D) {
                remapped += 4.0D;
            }
        } else {
            remapped = 2.0D - dz / norm;
        }
        // position lies in [0, 32); masking the right cell wraps cell 31 to 0, which closes the
        // loop.
        double position = remapped * ANGULAR_CELLS_PER_QUADRANT;
        int cell = (int) position;
        double fraction = position - cell;
        int leftCell = cell & ANGULAR_NOISE_MASK;
        int rightCell = (cell + 1) & ANGULAR_NOISE_MASK;
        // Multiplying by the odd constant spreads consecutive layout versions across the bits
        // before they are combined with the seed and the salt.
        long state = worldSeed ^ layout.noiseSalt()
                ^ layout.layoutVersion() * LAYOUT_GAMMA;
        double left = unitNoise(state, leftCell);
        double right = unitNoise(state, rightCell);
        // Quintic fade 6t^5-15t^4+10t^3 has zero slope and curvature at t=0 and t=1, so the offset
        // stays smooth across cell borders; t=0.5 gives 0.5.
        double smooth = fraction * fraction * fraction
                * (fraction * (fraction * 6.0D - 15.0D) + 10.0D);
        double interpolated = left + (right - left) * smooth;
        return interpolated * amplitude;
    }

    private static double unitNoise(long state, int cell) {
        // The top 53 hash bits become a value in [0, 1), which is then stretched to [-1, 1).
        long hash = mix64(state + cell * CELL_GAMMA);
        return ((hash >>> 11) * HASH_TO_UNIT) * 2.0D - 1.0D;
    }

    /**
     * Each xor-shift and each multiply by an odd constant is invertible modulo 2^64, so distinct
     * inputs give distinct outputs while the bits are thoroughly mixed.
     */
    static long mix64(long input) {
        long value = input;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

}
