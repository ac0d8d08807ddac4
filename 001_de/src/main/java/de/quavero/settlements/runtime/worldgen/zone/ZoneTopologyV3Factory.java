/*
 * Builds a seeded three-ring zone layout from a world seed and a 64-digit hex progression hash.
 * The hash is checked, then folded with the world seed into one layout seed. Each random value is
 * drawn by mixing that seed with its own salt: the origin offset, the band radii, the rotation,
 * and the boundary and outer-field seeds. These values shape a start band, a shared band split
 * into three arcs, and an outer band. Trader anchors are then placed at the middles of chosen
 * arcs, shifted by noise that depends on radius, and projected to block coordinates.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Locale;

public final class ZoneTopologyV3Factory {
    public static final int PRIMARY_CLEARANCE_BLOCKS = 768;
    /**
     * Angles are integers with 65,536 units to one full rotation; all arc widths, offsets and
     * anchor turns use this scale.
     */
    private static final int TOPOLOGY_UNITS_PER_TURN = 65_536;
    private static final int START_RADIUS_BASE = 1_536;
    private static final int SHARED_BAND_WIDTH_BASE = 3_584;
    private static final int RADIOACTIVE_BAND_WIDTH_BASE = 4_096;
    private static final int OUTER_CELL_SIZE_BLOCKS = 6_144;
    private static final int BOUNDARY_NOISE_BLOCKS = 192;
    private static final int ANGULAR_WARP_UNITS = 512;
    private static final int SHARED_ANCHOR_INSET_BLOCKS = 1_280;
    private static final int RADIOACTIVE_ANCHOR_INSET_BLOCKS = 1_400;
    /**
     * Two large arcs plus the desert arc sum to exactly one turn (27,307 + 10,922 + 27,307 =
     * 65,536), so the shared band's arcs cover the circle with no gap.
     */
    private static final int LARGE_ARC_UNITS = 27_307;
    private static final int DESERT_ARC_UNITS = 10_922;

    /**
     * Each salt is XORed with the layout seed before mixing, so each derived value comes from its
     * own mix64 input.
     */
    private static final long LAYOUT_SALT = 0x6a09e667f3bcc909L;
    private static final long ORIGIN_X_SALT = 0xbb67ae8584caa73bL;
    private static final long ORIGIN_Z_SALT = 0x3c6ef372fe94f82bL;
    private static final long ROTATION_SALT = 0xa54ff53a5f1d36f1L;
    private static final long BOUNDARY_SALT = 0x510e527fade682d1L;
    private static final long OUTER_SALT = 0x9b05688c2b3e6c1fL;

    private ZoneTopologyV3Factory() {
    }

    public static ZoneTopologyV3 create(long worldSeed, String progressionConfigurationHash) {
        // A null, blank or malformed hash throws IllegalArgumentException before any seed is
        // derived.
        final String sourceHash = canonicalProgressionHash(progressionConfigurationHash);
        final long layoutSeed = MacroZoneSampler.mix64(
            worldSeed ^ progressionHashSeed(sourceHash) ^ LAYOUT_SALT ^ 0x751fde9874b8c709L
        );
        final ZoneLayoutSnapshot.Origin origin = new ZoneLayoutSnapshot.Origin(
            chunkAlignedOffset(layoutSeed ^ ORIGIN_X_SALT),
            chunkAlignedOffset(layoutSeed ^ ORIGIN_Z_SALT)
        );
        // Jitter comes in steps of 16: the start radius lies in 1,536..1,664, and each later band
        // adds its base width plus 0..256 blocks.
        final int startRadius = START_RADIUS_BASE
            + Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed), 9) * 16;
        final int sharedRadius = startRadius + SHARED_BAND_WIDTH_BASE
            + Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed ^ ROTATION_SALT), 17) * 16;
        final int outerRadius = sharedRadius + RADIOACTIVE_BAND_WIDTH_BASE
            + Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed ^ OUTER_SALT), 17) * 16;
        // The rotation lies in 0..65,535 and is shared by the middle and outer bands, so their
        // arcs are measured from the same angle.
        final int topologyOffset = Math.floorMod(
            (int) MacroZoneSampler.mix64(layoutSeed ^ ROTATION_SALT),
            TOPOLOGY_UNITS_PER_TURN
        );

        final List<ZoneTopologyV3.RadialBand> bands = List.of(
            new ZoneTopologyV3.RadialBand(
                startRadius,
                0,
                List.of(new ZoneTopologyV3.ZoneArc(MacroZone.START_FOREST, TOPOLOGY_UNITS_PER_TURN))
            ),
            new ZoneTopologyV3.RadialBand(
                sharedRadius,
                topologyOffset,
                List.of(
                    new ZoneTopologyV3.ZoneArc(MacroZone.BURNT_FOREST, LARGE_ARC_UNITS),
                    new ZoneTopologyV3.ZoneArc(MacroZone.DESERT, DESERT_ARC_UNITS),
                    new ZoneTopologyV3.ZoneArc(MacroZone.SNOW, LARGE_ARC_UNITS)
                )
            ),
            new ZoneTopologyV3.RadialBand(
                outerRadius,
                topologyOffset,
                List.of(new ZoneTopologyV3.ZoneArc(MacroZone.RADIOACTIVE, TOPOLOGY_UNITS_PER_TURN))
            )
        );
        final long boundarySeed = nonZero(MacroZoneSampler.mix64(layoutSeed ^ BOUNDARY_SALT));
        final long outerSeed = nonZero(MacroZoneSampler.mix64(layoutSeed ^ OUTER_SALT));
        final ZoneTopologyV3.OuterField outerField = new ZoneTopologyV3.OuterField(
            outerRadius,
            OUTER_CELL_SIZE_BLOCKS,
            outerSeed
        );

        // The anchor sits 1,280 blocks past the start band's radius. The shared band is at least
        // 3,584 blocks wide, so this always falls inside it.
        final int sharedAnchorRadius = startRadius + SHARED_ANCHOR_INSET_BLOCKS;
        // 13,653 is half of LARGE_ARC_UNITS rounded down, the burnt arc's middle. The desert
        // middle is 27,307 + 5,461 = 32,768, half a turn. The snow middle is 27,307 + 10,922 +
        // 13,653 = 51,882.
        final int burntAnchorTurn = warpedTurn(topologyOffset, 13_653, boundarySeed, worldSeed, sharedAnchorRadius);
        final int desertAnchorTurn = warpedTurn(
            topologyOffset,
            TOPOLOGY_UNITS_PER_TURN / 2,
            boundarySeed,
            worldSeed,
            sharedAnchorRadius
        );
        final int snowAnchorTurn = warpedTurn(
            topologyOffset,
            LARGE_ARC_UNITS + DESERT_ARC_UNITS + LARGE_ARC_UNITS / 2,
            boundarySeed,
            worldSeed,
            sharedAnchorRadius
        );
        // The radioactive anchor reuses the snow arc's middle angle, but 1,400 blocks past the
        // shared radius, which places it in the outer band. Its warp differs because the radius
        // differs.
        final int outerAnchorRadius = sharedRadius + RADIOACTIVE_ANCHOR_INSET_BLOCKS;
        final int radioactiveAnchorTurn = warpedTurn(
            topologyOffset,
            LARGE_ARC_UNITS + DESERT_ARC_UNITS + LARGE_ARC_UNITS / 2,
            boundarySeed,
            worldSeed,
            outerAnchorRadius
        );
        final Point burntPoint = pointAt(burntAnchorTurn, sharedAnchorRadius, origin);
        final Point desertPoint = pointAt(desertAnchorTurn, sharedAnchorRadius, origin);
        final Point snowPoint = pointAt(snowAnchorTurn, sharedAnchorRadius, origin);
        final Point radioactivePoint = pointAt(radioactiveAnchorTurn, outerAnchorRadius, origin);
        final List<ZoneLayoutSnapshot.TraderAnchor> anchors = List.of(
            anchor("b7_settlements:v3/start_trader", MacroZone.START_FOREST, origin.x(), origin.z()),
            anchor("b7_settlements:v3/burnt_trader", MacroZone.BURNT_FOREST, burntPoint.x(), burntPoint.z()),
            anchor("b7_settlements:v3/desert_trader", MacroZone.DESERT, desertPoint.x(), desertPoint.z()),
            anchor("b7_settlements:v3/snow_trader", MacroZone.SNOW, snowPoint.x(), snowPoint.z()),
            anchor(
                "b7_settlements:v3/radioactive_trader",
                MacroZone.RADIOACTIVE,
                radioactivePoint.x(),
                radioactivePoint.z()
            )
        );
        return new ZoneTopologyV3(
            1,
            3,
            origin,
            bands,
            BOUNDARY_NOISE_BLOCKS,
            ANGULAR_WARP_UNITS,
            boundarySeed,
            outerField,
            anchors,
            sourceHash
        );
    }

    private static int warpedTurn(
        int topologyOffset,
        int centeredTurn,
        long boundarySeed,
        long worldSeed,
        int radiusBlocks
    ) {
        // The arc middle is rotated and the warp subtracted, then wrapped with floorMod into
        // 0..65,535, which pointAt needs. Example: 60,000 + 32,768 - (-100) = 92,868 wraps to
        // 27,332.
        final int warp = angularWarp(boundarySeed, worldSeed, radiusBlocks);
        return Math.floorMod(topologyOffset + centeredTurn - warp, TOPOLOGY_UNITS_PER_TURN);
    }

    private static int angularWarp(long boundarySeed, long worldSeed, int radiusBlocks) {
        // Noise runs along the radius in 768-block cells. The values at the two surrounding cell
        // edges are blended with smoothstep. Example: radius 2,816 gives 3.667, so cell 3,
        // fraction 0.667, eased 0.741.
        final double noiseCell = radiusBlocks / 768.0D;
        final int cell = (int) Math.floor(noiseCell);
        final double fraction = noiseCell - cell;
        final double start = unitNoise(worldSeed ^ boundarySeed, cell);
        final double end = unitNoise(worldSeed ^ boundarySeed, cell + 1);
        final double eased = fraction * fraction * (3.0D - 2.0D * fraction);
        // The blend lies in [-1, 1), so the warp is rounded into -512..512 units.
        return (int) Math.round((start + (end - start) * eased) * ANGULAR_WARP_UNITS);
    }

    private static double unitNoise(long seed, int cell) {
        // Multiplying the cell by an odd 64-bit constant spreads neighbouring cells apart before
        // mixing.
        final long value = MacroZoneSampler.mix64(seed + cell * 0x94d049bb133111ebL);
        // The top 53 bits become a double in [0, 1), then it is mapped to [-1, 1).
        return (value >>> 11) * 0x1.0p-53D * 2.0D - 1.0D;
    }

    /**
     * Maps the turn onto a diamond, one edge per quarter turn, and scales that direction to the
     * requested radius around the origin.
     */
    private static Point pointAt(int turn, int radiusBlocks, ZoneLayoutSnapshot.Origin origin) {
        // Each quarter turn is 16,384 units. Turn 8,192 gives quadrant 0, progress 0.5 and
        // direction (0.5, 0.5).
        final int quadrantTurns = TOPOLOGY_UNITS_PER_TURN / 4;
        final int quadrant = turn / quadrantTurns;
        final double progress = (turn % quadrantTurns) / (double) quadrantTurns;
        final double dx;
        final double dz;
        switch (quadrant) {
            case 0 -> {
                dx = 1.0D - progress;
                dz = progress;
            }
            case 1 -> {
                dx = -progress;
                dz = 1.0D - progress;
            }
            case 2 -> {
                dx = -(1.0D - progress);
                dz = -progress;
            }
            case 3 -> {
                dx = progress;
                dz = -(1.0D - progress);
            }
            // Only turns of 65,536 or more reach this; warpedTurn's floorMod keeps them below it.
            default -> throw new IllegalStateException("turn quadrant outside one rotation");
        }
        // Dividing by the vector length puts the point radiusBlocks from the origin before
        // rounding. The diamond shapes only how a turn maps to a direction. Example: (0.5, 0.5)
        // has length 0.7071, and radius 2,816 gives offsets of 1,991 each.
        final double scale = radiusBlocks / Math.hypot(dx, dz);
        return new Point(
            origin.x() + (int) Math.round(dx * scale),
            origin.z() + (int) Math.round(dz * scale)
        );
    }

    private static ZoneLayoutSnapshot.TraderAnchor anchor(
        String stableId,
        MacroZone zone,
        int x,
        int z
    ) {
        // The anchor's progression index is taken from its zone.
        return new ZoneLayoutSnapshot.TraderAnchor(
            stableId,
            zone,
            zone.progressionIndex(),
            x,
            z
        );
    }

    private static int chunkAlignedOffset(long seed) {
        // floorMod by 65 gives 0..64, shifted to -32..32 and times 16. Each origin coordinate is
        // thus a multiple of 16 within -512..512.
        return (Math.floorMod((int) MacroZoneSampler.mix64(seed), 65) - 32) * 16;
    }

    private static long nonZero(long value) {
        // A zero mix result is replaced by a fixed nonzero constant.
        return value == 0L ? 2611923443488327891L : value;
    }

    private static String canonicalProgressionHash(String value) {
        // Trimming and lower-casing make padded or upper-case hashes give the same string and the
        // same seed.
        final String hash = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a SHA-256 value");
        }
        return hash;
    }

    private static long progressionHashSeed(String hash) {
        long seed = LAYOUT_SALT;
        // The 64 digits form four 16-digit words. Each is parsed unsigned, since a signed parse
        // fails above 7fffffffffffffff. The words are chained through mix64, so their order
        // changes the seed.
        for (int offset = 0; offset < hash.length(); offset += 16) {
            seed = MacroZoneSampler.mix64(seed ^ Long.parseUnsignedLong(hash.substring(offset, offset + 16), 16));
        }
        return seed;
    }

    private record Point(int x, int z) {
    }
}
