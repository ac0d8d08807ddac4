/*
 * Derives zone layouts deterministically from a world seed and a progression hash. parameters
 * mixes seed, hash and layout version into one layoutSeed, then XORs it with a separate salt
 * constant for each derived value: chunk-aligned origin, four cumulative ring boundaries, noise
 * amplitude and a non-zero noise salt. The create overloads compute parameters first, pass them to
 * a TraderAnchorProvider, and build the snapshot from both. Version 3 bypasses parameters entirely
 * and projects a ZoneTopologyV3 into a snapshot through fromSharedTopology.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Deterministic zone-planning policy; it owns no live world or persistence state. */
public final class ZoneLayoutSnapshotFactory {
    public static final int LEGACY_LAYOUT_VERSION = 1;
    public static final int CURRENT_LAYOUT_VERSION = 2;
    public static final int SHARED_RING_LAYOUT_VERSION = 3;

    /**
     * Boundary variation never weakens the adjacent-biome buffer: every amplitude is smaller
     * than every minimum ring width.
     */
    public static final int NOISE_AMPLITUDE_MINIMUM_BLOCKS = 256;
    /**
     * The amplitude is 256 plus 0..64, so it always lies in 256..320, below the smallest minimum
     * width of 1400.
     */
    public static final int NOISE_AMPLITUDE_VARIATION_BLOCKS = 64;

    /** Maximum origin offset, in chunks, along each axis. */
    public static final int ORIGIN_CHUNK_RADIUS = 32;

    /** Base ring widths; seed-derived jitter is added per world. */
    private static final int[] BASE_RING_WIDTHS = {1500, 2700, 2700, 2700};
    /**
     * Each minimum is 100 below its base width. Since variation is never negative, every generated
     * ring is at least 100 blocks wider than its minimum.
     */
    private static final int[] MINIMUM_RING_WIDTHS = {1400, 2600, 2600, 2600};
    /**
     * The variation is 0, 16, 32, 48 or 64 blocks per ring.
     */
    private static final int WIDTH_VARIATION_STEPS = 5;
    private static final int WIDTH_VARIATION_STEP_BLOCKS = 16;

    /**
     * XORing a different constant into layoutSeed gives each derived value its own mix64 input, so
     * the values are not correlated.
     */
    private static final long ORIGIN_X_SALT = 0x243F_6A88_85A3_08D3L;
    private static final long ORIGIN_Z_SALT = 0x1319_8A2E_0370_7344L;
    private static final long WIDTH_SALT = 0xA409_3822_299F_31D0L;
    private static final long NOISE_SALT = 0x082E_FA98_EC4E_6C89L;
    private static final long AMPLITUDE_SALT = 0x4528_21E6_38D0_1377L;

    private ZoneLayoutSnapshotFactory() {
    }

    public static LayoutParameters parameters(long worldSeed, String progressionHash) {
        return parameters(worldSeed, progressionHash, CURRENT_LAYOUT_VERSION);
    }

    /**
     * Versions 1 and 2 use this path. Version 3 is refused because its layout comes from a
     * topology, not from these parameters.
     */
    public static LayoutParameters parameters(long worldSeed, String progressionHash, int layoutVersion) {
        if (!isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException("unsupported zone layout version " + layoutVersion);
        }
        if (layoutVersion == SHARED_RING_LAYOUT_VERSION) {
            throw new IllegalArgumentException(
                    "shared-ring layouts must be created through createSharedRing");
        }
        String canonicalHash = canonicalProgressionHash(progressionHash);
        // int times long is computed in long arithmetic, so different versions give different
        // seeds for the same world and hash.
        long layoutSeed = MacroZoneSampler.mix64(
                worldSeed
                        ^ progressionHashSeed(canonicalHash)
                        ^ (layoutVersion * -3335678366873096957L));

        int originX = chunkAlignedOrigin(layoutSeed ^ ORIGIN_X_SALT);
        int originZ = chunkAlignedOrigin(layoutSeed ^ ORIGIN_Z_SALT);
        ZoneLayoutSnapshot.Origin origin = new ZoneLayoutSnapshot.Origin(originX, originZ);

        int outerRadius = 0;
        ZoneLayoutSnapshot.RingBoundary[] boundaries = new ZoneLayoutSnapshot.RingBoundary[4];
        long widthSeed = layoutSeed ^ WIDTH_SALT;
        MacroZone[] zones = {
                MacroZone.START_FOREST,
                MacroZone.BURNT_FOREST,
                MacroZone.DESERT,
                MacroZone.SNOW
        };
        // Radii accumulate, so each boundary is the previous one plus this ring's width. With
        // variations 0, 16, 32 and 48 the radii are 1500, 4216, 6948 and 9696. The largest
        // possible is 9856, well inside MAXIMUM_RADIUS_BLOCKS.
        for (int index = 0; index < boundaries.length; index++) {
            long widthMixed = MacroZoneSampler.mix64(widthSeed + (index * 0x9E37_79B9_7F4A_7C15L));
            // Truncating to int and using floorMod yields a non-negative step count even for
            // negative mixed values.
            int variation = Math.floorMod((int) widthMixed, WIDTH_VARIATION_STEPS)
                    * WIDTH_VARIATION_STEP_BLOCKS;
            outerRadius = Math.addExact(outerRadius, BASE_RING_WIDTHS[index] + variation);
            boundaries[index] = new ZoneLayoutSnapshot.RingBoundary(
                    zones[index], outerRadius, MINIMUM_RING_WIDTHS[index]);
        }

        int amplitude = NOISE_AMPLITUDE_MINIMUM_BLOCKS + Math.floorMod(
                (int) MacroZoneSampler.mix64(layoutSeed ^ AMPLITUDE_SALT),
                NOISE_AMPLITUDE_VARIATION_BLOCKS + 1);
        long salt = MacroZoneSampler.mix64(layoutSeed ^ NOISE_SALT);
        // LayoutParameters rejects a zero salt, so the rare zero result is replaced with the fixed
        // constant.
        if (salt == 0L) {
            salt = NOISE_SALT;
        }
        // All four slots were filled by the loop, so List.of accepts the array.
        return new LayoutParameters(layoutVersion, origin, List.of(boundaries), salt, amplitude, canonicalHash);
    }

    /** Builds a snapshot from precomputed parameters and the given trader anchors. */
    public static ZoneLayoutSnapshot create(
            LayoutParameters parameters,
            List<ZoneLayoutSnapshot.TraderAnchor> traderAnchors
    ) {
        // Uses the eight-argument constructor, so the snapshot has no shared topology. Anchor
        // validation and sorting happen in the snapshot constructor.
        Objects.requireNonNull(parameters, "zone layout parameters");
        return new ZoneLayoutSnapshot(
                ZoneLayoutSnapshot.CURRENT_SCHEMA_VERSION,
                parameters.layoutVersion(),
                parameters.origin(),
                parameters.ringBoundaries(),
                parameters.noiseSalt(),
                parameters.noiseAmplitudeBlocks(),
                traderAnchors,
                parameters.progressionHash());
    }

    /** Creates a snapshot at the current layout version. */
    public static ZoneLayoutSnapshot create(
            long worldSeed,
            String progressionHash,
            TraderAnchorProvider traderAnchorProvider
    ) {
        return create(worldSeed, progressionHash, CURRENT_LAYOUT_VERSION, traderAnchorProvider);
    }

    /** Creates an explicitly versioned layout. */
    public static ZoneLayoutSnapshot create(
            long worldSeed,
            String progressionHash,
            int layoutVersion,
            TraderAnchorProvider traderAnchorProvider
    ) {
        Objects.requireNonNull(traderAnchorProvider, "trader anchor provider");
        LayoutParameters parameters = parameters(worldSeed, progressionHash, layoutVersion);
        // The provider is called after the parameters exist, so anchors can be placed relative to
        // the origin and radii.
        List<ZoneLayoutSnapshot.TraderAnchor> anchors = traderAnchorProvider.anchors(parameters);
        return create(parameters, anchors);
    }

    /** Creates a shared-ring snapshot from a freshly generated topology. */
    public static ZoneLayoutSnapshot createSharedRing(long worldSeed, String progressionHash) {
        return fromSharedTopology(ZoneTopologyV3Factory.create(worldSeed, progressionHash));
    }

    /** Converts a topology into its persisted zone-layout projection. */
    public static ZoneLayoutSnapshot fromSharedTopology(ZoneTopologyV3 topology) {
        // The shared-ring projection stores no ring boundaries. Its origin, noise settings,
        // anchors and hash are all copied from the topology, which is also kept whole.
        Objects.requireNonNull(topology, "shared-ring topology");
        return new ZoneLayoutSnapshot(
                ZoneLayoutSnapshot.CURRENT_SCHEMA_VERSION,
                SHARED_RING_LAYOUT_VERSION,
                topology.origin(),
                List.of(),
                topology.boundarySalt(),
                topology.boundaryNoiseAmplitudeBlocks(),
                topology.progressionAnchors(),
                topology.progressionHash(),
                Optional.of(topology));
    }

    private static int chunkAlignedOrigin(long mixedSeed) {
        // floorMod by 65 gives 0..64, and subtracting 32 gives -32..32 chunks. For example, 40
        // becomes 8 chunks, or 128 blocks, so the origin is always a multiple of 16 within ±512.
        int chunkOffset = Math.floorMod((int) MacroZoneSampler.mix64(mixedSeed), 2 * ORIGIN_CHUNK_RADIUS + 1)
                - ORIGIN_CHUNK_RADIUS;
        return Math.multiplyExact(chunkOffset, 16);
    }

    public static boolean isSupportedLayoutVersion(int layoutVersion) {
        return layoutVersion == LEGACY_LAYOUT_VERSION
                || layoutVersion == CURRENT_LAYOUT_VERSION
                || layoutVersion == SHARED_RING_LAYOUT_VERSION;
    }

    /** Versions 2 and 3 both use atomic five-city placement. */
    public static boolean usesAtomicFiveCityPlacement(int layoutVersion) {
        return layoutVersion == CURRENT_LAYOUT_VERSION
                || layoutVersion == SHARED_RING_LAYOUT_VERSION;
    }

    /**
     * After trimming and lowercasing, the hash must be exactly 64 hex digits, so uppercase input
     * is accepted.
     */
    private static String canonicalProgressionHash(String progressionHash) {
        String canonical = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
        if (!canonical.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a SHA-256 value");
        }
        return canonical;
    }

    /**
     * Expects the canonical 64-character form. Its four 16-digit slices are each parsed as an
     * unsigned 64-bit word and folded into the seed through mix64, so every hex digit affects the
     * result.
     */
    private static long progressionHashSeed(String progressionHash) {
        long seed = 0x6A09_E667_F3BC_C909L;
        for (int offset = 0; offset < progressionHash.length(); offset += 16) {
            long word = Long.parseUnsignedLong(progressionHash.substring(offset, offset + 16), 16);
            seed = MacroZoneSampler.mix64(seed ^ word);
        }
        return seed;
    }

    /** Versioned, pre-persistence representation of deterministic policy output. */
    public record LayoutParameters(
            int layoutVersion,
            ZoneLayoutSnapshot.Origin origin,
            List<ZoneLayoutSnapshot.RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            String progressionHash
    ) {
        /**
         * Revalidates every input, including ones built outside parameters: the hash must be
         * canonical, and the boundary count must be one less than the number of MacroZone
         * constants.
         */
        public LayoutParameters {
            if (layoutVersion < LEGACY_LAYOUT_VERSION) {
                throw new IllegalArgumentException("layout version must be positive");
            }
            Objects.requireNonNull(origin, "zone origin");
            List<ZoneLayoutSnapshot.RingBoundary> boundaries = ringBoundaries == null
                    ? List.of()
                    : List.copyOf(ringBoundaries);
            String canonicalHash = canonicalProgressionHash(progressionHash);
            if (boundaries.size() != MacroZone.values().length - 1) {
                throw new IllegalArgumentException("layout parameters require four ring boundaries");
            }
            int minimumWidth = boundaries.stream()
                    .mapToInt(ZoneLayoutSnapshot.RingBoundary::minimumWidthBlocks)
                    .min()
                    .orElseThrow();
            // The amplitude must be non-negative and smaller than every ring's minimum width, and
            // the salt must be non-zero.
            if (noiseSalt == 0L || noiseAmplitudeBlocks < 0 || noiseAmplitudeBlocks >= minimumWidth) {
                throw new IllegalArgumentException("invalid layout noise parameters");
            }

            // The copied list, not the caller's list, is stored, so later changes to the caller's
            // list do not reach the record.
            ringBoundaries = boundaries;
            progressionHash = canonicalHash;
        }
    }

    /** Supplies trader anchors for the given layout parameters. */
    @FunctionalInterface
    public interface TraderAnchorProvider {
        /**
         * Called exactly once per create call, with the layout's parameters; the returned list
         * must not be null.
         */
        List<ZoneLayoutSnapshot.TraderAnchor> anchors(LayoutParameters parameters);
    }
}
