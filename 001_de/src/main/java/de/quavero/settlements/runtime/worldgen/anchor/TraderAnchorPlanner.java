/*
 * Places one trader anchor per macro zone along a single straight spoke from the layout origin and
 * validates the result. anchors derives a radius for each zone from the ring boundaries and takes
 * the spoke angle from a hash of the noise salt and layout version. It turns each radius into
 * block coordinates and checks a snapshot built from them. Each anchor must sample as its own
 * zone, keep clearance from its ring edges and lie 1,000–4,000 blocks from the previous anchor, or
 * IllegalArgumentException is thrown. createSnapshot and recenter pass this planner to
 * ZoneLayoutSnapshotFactory.
 */
package de.quavero.settlements.runtime.worldgen.anchor;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshotFactory;

import java.util.ArrayList;
import java.util.List;

public final class TraderAnchorPlanner
    implements ZoneLayoutSnapshotFactory.TraderAnchorProvider {
    /**
     * Added to the noise amplitude to form the clearance that validate requires from each ring
     * edge, with 2 blocks of slack.
     */
    public static final int CITY_BIOME_CLEARANCE_BLOCKS = 1_024;
    public static final int MINIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 1_000;
    public static final int MAXIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 4_000;
    public static final int PREFERRED_MINIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 2_500;
    public static final int PREFERRED_MAXIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 3_000;

    /**
     * Equals 1/2^53, so a 53-bit integer scales into [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0D / 9_007_199_254_740_992.0D;
    private static final double TWO_PI = Math.PI * 2.0D;
    private static final long ANGLE_SALT = 0x5452_4144_4552_5350L;

    /**
     * Used only by validate for zone sampling; the spoke angle does not depend on it.
     */
    private final long worldSeed;

    public TraderAnchorPlanner(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public static ZoneLayoutSnapshot createSnapshot(
        long worldSeed,
        String progressionHash
    ) {
        return ZoneLayoutSnapshotFactory.create(
            worldSeed,
            progressionHash,
            new TraderAnchorPlanner(worldSeed)
        );
    }

    /**
     * With a shared topology, the snapshot is recentred through the factory and no anchors are
     * recomputed here. Otherwise the parameters are copied with the new origin and the anchors are
     * recomputed and revalidated.
     */
    public static ZoneLayoutSnapshot recenter(
        long worldSeed,
        ZoneLayoutSnapshot snapshot,
        int x,
        int z
    ) {
        if (snapshot.sharedTopology().isPresent()) {
            return ZoneLayoutSnapshotFactory.fromSharedTopology(
                snapshot.sharedTopology()
                    .orElseThrow()
                    .recentered(new ZoneLayoutSnapshot.Origin(x, z))
            );
        }
        ZoneLayoutSnapshotFactory.LayoutParameters parameters =
            new ZoneLayoutSnapshotFactory.LayoutParameters(
                snapshot.layoutVersion(),
                new ZoneLayoutSnapshot.Origin(x, z),
                snapshot.ringBoundaries(),
                snapshot.noiseSalt(),
                snapshot.noiseAmplitudeBlocks(),
                snapshot.progressionHash()
            );
        return ZoneLayoutSnapshotFactory.create(
            parameters,
            new TraderAnchorPlanner(worldSeed).anchors(parameters)
        );
    }

    @Override
    public List<ZoneLayoutSnapshot.TraderAnchor> anchors(
        ZoneLayoutSnapshotFactory.LayoutParameters parameters
    ) {
        List<ZoneLayoutSnapshot.RingBoundary> rings =
            parameters.ringBoundaries();
        // Radii are written for indices 0–4 and read by progression index. Example outer radii
        // 1500, 4500, 7500, 10500 give 0, 3000, 6000, 9000 and 12000.
        int[] radii = new int[MacroZone.values().length];
        // The innermost zone's anchor sits on the origin itself.
        radii[0] = 0;
        radii[1] = midpoint(
            rings.get(0).outerRadiusBlocks(),
            rings.get(1).outerRadiusBlocks()
        );
        radii[2] = midpoint(
            rings.get(1).outerRadiusBlocks(),
            rings.get(2).outerRadiusBlocks()
        );
        radii[3] = midpoint(
            rings.get(2).outerRadiusBlocks(),
            rings.get(3).outerRadiusBlocks()
        );
        // The outermost zone has no outer ring, so its anchor sits past ring 3 by half the width
        // of the band between rings 2 and 3, e.g. 10500 + 3000 / 2 = 12000.
        int radioactiveWidth = rings.get(3).outerRadiusBlocks()
            - rings.get(2).outerRadiusBlocks();
        radii[4] =
            Math.addExact(
                rings.get(3).outerRadiusBlocks(),
                radioactiveWidth / 2
            );

        // Every anchor shares this one angle, so all of them lie on one ray and consecutive
        // distances reduce to radius differences.
        double angle = spokeAngle(
            parameters.noiseSalt(),
            parameters.layoutVersion()
        );
        double directionX = Math.cos(angle);
        double directionZ = Math.sin(angle);

        List<ZoneLayoutSnapshot.TraderAnchor> anchors =
            new ArrayList<>(MacroZone.values().length);
        // The list is filled in progression order, and validate relies on that by pairing anchor i
        // with ring boundaries i-1 and i.
        for (MacroZone zone : MacroZone.progressionOrder()) {
            int radius = radii[zone.progressionIndex()];
            // Offsets are rounded to whole blocks, and addExact throws on int overflow instead of
            // wrapping.
            int x = Math.addExact(
                parameters.origin().x(),
                (int) Math.round(directionX * radius)
            );
            int z = Math.addExact(
                parameters.origin().z(),
                (int) Math.round(directionZ * radius)
            );
            anchors.add(new ZoneLayoutSnapshot.TraderAnchor(
                "b7_settlements:trader_anchor/" + zone.serializedName(),
                zone,
                zone.progressionIndex(),
                x,
                z
            ));
        }
        List<ZoneLayoutSnapshot.TraderAnchor> result =
            List.copyOf(anchors);
        // Validation failures propagate, so anchors either returns a list that passed every check
        // or throws.
        validate(ZoneLayoutSnapshotFactory.create(parameters, result));
        return result;
    }

    private void validate(ZoneLayoutSnapshot snapshot) {
        List<ZoneLayoutSnapshot.TraderAnchor> anchors =
            snapshot.traderAnchors();
        // For example, an amplitude of 200 gives 1224, and the 2-block slack below accepts
        // distances down to 1222.
        int clearance = Math.addExact(
            CITY_BIOME_CLEARANCE_BLOCKS,
            snapshot.noiseAmplitudeBlocks()
        );
        List<ZoneLayoutSnapshot.RingBoundary> rings =
            snapshot.ringBoundaries();
        for (int index = 0; index < anchors.size(); index++) {
            ZoneLayoutSnapshot.TraderAnchor anchor = anchors.get(index);
            if (MacroZoneSampler.sample(
                snapshot,
                worldSeed,
                anchor.x(),
                anchor.z()
            ) != anchor.zone()) {
                throw new IllegalArgumentException(
                    "trader anchor is outside " + anchor.zone().serializedName()
                );
            }
            // The long casts keep the coordinate differences from overflowing int before hypot.
            double radius = Math.hypot(
                (long) anchor.x() - snapshot.origin().x(),
                (long) anchor.z() - snapshot.origin().z()
            );
            // Anchor 0 has no inner edge and skips the inner check; the last anchor's outer edge
            // is infinite, so it never fails the outer check.
            double inner = index == 0
                ? 0.0D
                : rings.get(index - 1).outerRadiusBlocks();
            double outer = index < rings.size()
                ? rings.get(index).outerRadiusBlocks()
                : Double.POSITIVE_INFINITY;
            if (
                index > 0
                    && radius - inner < clearance - 2.0D
            ) {
                throw new IllegalArgumentException(
                    "trader anchor lacks inner biome clearance"
                );
            }
            // Anchor 0 sits at radius 0, so ring 0's outer radius must itself reach the clearance
            // less 2.
            if (outer - radius < clearance - 2.0D) {
                throw new IllegalArgumentException(
                    "trader anchor lacks outer biome clearance"
                );
            }
            // Only consecutive anchors are compared; non-neighbouring pairs are not range-checked.
            if (index > 0) {
                validateNeighbourDistance(
                    anchors.get(index - 1),
                    anchor
                );
            }
        }
    }

    private static void validateNeighbourDistance(
        ZoneLayoutSnapshot.TraderAnchor first,
        ZoneLayoutSnapshot.TraderAnchor second
    ) {
        double distance = Math.hypot(
            (long) second.x() - first.x(),
            (long) second.z() - first.z()
        );
        if (
            distance < MINIMUM_NEIGHBOUR_DISTANCE_BLOCKS
                || distance > MAXIMUM_NEIGHBOUR_DISTANCE_BLOCKS
        ) {
            throw new IllegalArgumentException(
                "trader neighbour distance outside "
                    + MINIMUM_NEIGHBOUR_DISTANCE_BLOCKS
                    + "-" + MAXIMUM_NEIGHBOUR_DISTANCE_BLOCKS
                    + ": " + distance
            );
        }
    }

    private static int midpoint(int inner, int outer) {
        // Integer division truncates, e.g. midpoint(1000, 2001) = 1500; addExact guards the sum
        // against overflow.
        return Math.addExact(inner, (outer - inner) / 2);
    }

    // Maps the top 53 bits of the mixed hash onto an angle in [0, 2π).
    private static double spokeAngle(long seed, int layoutVersion) {
        // Shifting the layout version into the high 32 bits lets different versions change the
        // angle even with the same salt.
        long mixed = seed
            ^ ANGLE_SALT
            ^ ((long) layoutVersion << 32);
        long raw = mix64(mixed);
        return (raw >>> 11) * HASH_TO_UNIT * TWO_PI;
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58_476d_1ce4_e5b9L;
        value ^= value >>> 27;
        value *= 0x94d0_49bb_1331_11ebL;
        value ^= value >>> 31;
        return value;
    }
}
