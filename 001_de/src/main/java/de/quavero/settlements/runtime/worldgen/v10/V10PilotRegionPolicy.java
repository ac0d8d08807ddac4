/*
 * Derives the pilot region of one V10 generation and the hash that pins it. issue consumes a
 * one-shot issuance, boundLayout finds the issuance's level and checks its generator's descriptor
 * root and seed before reading its macro layout, and the START_FOREST anchor with the lowest
 * routeOrdinal becomes the pilot centre. pilotTargets builds P, dilate widens it into S and E, and
 * every input plus the three lists is written length-prefixed into a canonical text whose SHA-256
 * is the policy root. Ready keeps the result, and its Geometry answers per-chunk and per-box
 * queries over packed coordinates.
 */
package de.quavero.settlements.runtime.worldgen.v10;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.v9.facts.V10PilotRegionAuthority;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The pilot region of one V10 generation: the start city around the first START_FOREST trader
 * anchor of the bound macro layout.
 *
 * <ul>
 *   <li>P, pilot targets: chunks whose centre lies within {@link #PILOT_RADIUS_BLOCKS} of the anchor.</li>
 *   <li>S, feature sources: P widened by {@link #FEATURE_MARGIN_CHUNKS}, since a feature placed from
 *       a neighbouring chunk may write into its 3x3 generation region; these chunks place no features.</li>
 *   <li>E, effect envelope: P widened by {@link #EFFECT_MARGIN_CHUNKS}, the reach of a structure start;
 *       structure starts whose box touches it are dropped.</li>
 * </ul>
 * All three lists are sorted by x, then z, and hashed into the policy root.
 */
public final class V10PilotRegionPolicy {
    /**
     * Also the city disk radius of CityReservationIndex and a line of the semantic contract, so
     * changing it changes SEMANTIC_ROOT and every policy root.
     */
    public static final int PILOT_RADIUS_BLOCKS = 256;
    public static final int FEATURE_MARGIN_CHUNKS = 1;
    public static final int EFFECT_MARGIN_CHUNKS = 8;
    /**
     * Written first into the canonical text, ahead of the policy version.
     */
    private static final String DOMAIN = "DTC-V10-PILOT-REGION-POLICY";
    private static final Comparator<ChunkCoordinate> ORDER =
            Comparator.comparingInt(ChunkCoordinate::x).thenComparingInt(ChunkCoordinate::z);

    private V10PilotRegionPolicy() {
    }

    /** Consumes the one-shot permit and derives the policy from the generator its values bind. */
    public static Ready issue(V10PilotRegionAuthority.Issuance issuance) {
        Objects.requireNonNull(issuance, "V10 policy issuance");
        // Every bound value of the policy is read from these values, fetched once here.
        final V10PilotRegionAuthority.IssuanceValues values = issuance.consumeForPolicy();
        final ZoneLayoutSnapshot layout = boundLayout(values);
        final ZoneLayoutSnapshot.TraderAnchor anchor = layout.traderAnchors().stream()
                .filter(candidate -> candidate.zone() == MacroZone.START_FOREST)
                .min(Comparator.comparingInt(ZoneLayoutSnapshot.TraderAnchor::routeOrdinal))
                .orElseThrow(() -> new V10PilotPolicyUnavailableException(
                        V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                        "the bound macro layout has no START_FOREST trader anchor"));
        final List<ChunkCoordinate> targets = pilotTargets(anchor.x(), anchor.z());
        final List<ChunkCoordinate> features = dilate(targets, FEATURE_MARGIN_CHUNKS);
        final List<ChunkCoordinate> envelope = dilate(targets, EFFECT_MARGIN_CHUNKS);
        // Only a capacity hint sized from the envelope, the largest list; it does not affect the
        // text.
        final StringBuilder canonical = new StringBuilder(4096 + envelope.size() * 16);
        // Field order is fixed and feeds the hash: strings go through append with a length prefix
        // and numbers are written bare with a newline, so adjacent strings cannot blur into one
        // another. A dimension id minecraft:overworld, for example, is written as
        // 19:minecraft:overworld and a newline.
        append(canonical, DOMAIN);
        canonical.append(CityWorldV10Versions.PILOT_POLICY_VERSION).append('\n');
        append(canonical, CityWorldV10Versions.SEMANTIC_ROOT);
        canonical.append(values.worldSeed()).append('\n');
        append(canonical, values.dimensionId());
        append(canonical, values.generatorDescriptorRoot());
        // Load generation and reload attempt enter the text, so the same geometry under a new
        // generation or reload attempt gives a different canonical text and root.
        canonical.append(values.loadGeneration()).append('\n');
        canonical.append(values.reloadAttemptOrdinal()).append('\n');
        append(canonical, values.generationRoot());
        append(canonical, values.packLockRoot());
        append(canonical, anchor.anchorId());
        canonical.append(anchor.x()).append(',').append(anchor.z()).append('\n');
        appendCoordinates(canonical, "P", targets);
        appendCoordinates(canonical, "S", features);
        appendCoordinates(canonical, "E", envelope);
        final String policyRoot = Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        return new Ready(values, anchor.anchorId(), anchor.x(), anchor.z(), policyRoot,
                targets, features, envelope);
    }

    /**
     * Finds the registered level of the issuance's dimension and reads its generator's macro
     * layout. The generator must carry the issuance's descriptor root and world seed.
     */
    private static ZoneLayoutSnapshot boundLayout(V10PilotRegionAuthority.IssuanceValues values) {
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new V10PilotPolicyUnavailableException(
                    V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 policy issuance requires a running server");
        }
        // The first level whose dimension id text equals the issuance's decides; a mismatch below
        // throws instead of moving on to another level.
        for (ServerLevel level : server.m_129785_()) {
            if (!level.m_46472_().m_135782_().toString().equals(values.dimensionId())) {
                continue;
            }
            // The || short-circuits, so generator is read only after the instanceof succeeded; a
            // non-V10 generator and a different descriptor root both report WRONG_GENERATOR.
            if (!(level.m_7726_().m_8481_() instanceof DtcCityWorldV10ChunkGenerator generator)
                    || !generator.semanticDescriptor().descriptorRoot()
                    .equals(values.generatorDescriptorRoot())) {
                throw new V10PilotPolicyUnavailableException(
                        V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the issuance does not bind the level's V10 generator");
            }
            // An unbound seed counts as a mismatch, and the isEmpty test comes first so getAsLong
            // is never called on an empty value.
            if (generator.boundWorldSeed().isEmpty()
                    || generator.boundWorldSeed().getAsLong() != values.worldSeed()) {
                throw new V10PilotPolicyUnavailableException(
                        V10PilotPolicyUnavailableException.Reason.SEED_MISMATCH,
                        "the V10 generator is not bound to the issuance's world seed");
            }
            return generator.boundZoneLayoutSnapshot().orElseThrow(() ->
                    new V10PilotPolicyUnavailableException(
                            V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                            "the V10 generator has no bound macro layout"));
        }
        // Reached only when no registered level has the issuance's dimension id.
        throw new V10PilotPolicyUnavailableException(
                V10PilotPolicyUnavailableException.Reason.WRONG_DIMENSION,
                "no registered level for " + values.dimensionId());
    }

    private static List<ChunkCoordinate> pilotTargets(int anchorX, int anchorZ) {
        // 256 / 16 + 1 = 17, so a 35 by 35 chunk square around the anchor chunk is scanned; the
        // extra chunk is slack, since no chunk centre 17 chunks away can lie within 256 blocks.
        final int chunkRadius = PILOT_RADIUS_BLOCKS / 16 + 1;
        // floorDiv keeps negative blocks in the right chunk: block -1 lies in chunk -1, where
        // plain division would give 0.
        final int anchorChunkX = Math.floorDiv(anchorX, 16);
        final int anchorChunkZ = Math.floorDiv(anchorZ, 16);
        final long radiusSquared = (long) PILOT_RADIUS_BLOCKS * PILOT_RADIUS_BLOCKS;
        final List<ChunkCoordinate> targets = new ArrayList<>();
        for (int x = anchorChunkX - chunkRadius; x <= anchorChunkX + chunkRadius; x++) {
            for (int z = anchorChunkZ - chunkRadius; z <= anchorChunkZ + chunkRadius; z++) {
                // Distance is measured from the chunk's centre column, x*16+8, and the test is
                // inclusive: with the anchor at block 0,0, chunk 15,0 has its centre at 248 and is
                // a target, while chunk 16,0 at 264 is not.
                final long dx = x * 16L + 8L - anchorX;
                final long dz = z * 16L + 8L - anchorZ;
                if (dx * dx + dz * dz <= radiusSquared) {
                    targets.add(new ChunkCoordinate(x, z));
                }
            }
        }
        targets.sort(ORDER);
        return List.copyOf(targets);
    }

    /** Every chunk within the Chebyshev margin of a target chunk, sorted. */
    private static List<ChunkCoordinate> dilate(List<ChunkCoordinate> targets, int margin) {
        // The set merges overlapping squares; a single target 0,0 with margin 1 gives the nine
        // chunks from -1,-1 to 1,1, and margin 8 reaches 8 chunks past P's outermost chunks on
        // each axis.
        final Set<ChunkCoordinate> result = new HashSet<>();
        for (ChunkCoordinate target : targets) {
            for (int dx = -margin; dx <= margin; dx++) {
                for (int dz = -margin; dz <= margin; dz++) {
                    result.add(new ChunkCoordinate(target.x() + dx, target.z() + dz));
                }
            }
        }
        final List<ChunkCoordinate> sorted = new ArrayList<>(result);
        sorted.sort(ORDER);
        return List.copyOf(sorted);
    }

    private static void appendCoordinates(StringBuilder builder, String domain, List<ChunkCoordinate> coordinates) {
        // Label and count precede the coordinates, so where one list ends and the next begins is
        // fixed; each coordinate follows as x,z on its own line.
        append(builder, domain);
        builder.append(coordinates.size()).append('\n');
        for (ChunkCoordinate coordinate : coordinates) {
            builder.append(coordinate.x()).append(',').append(coordinate.z()).append('\n');
        }
    }

    private static void append(StringBuilder builder, String value) {
        // A null value throws NullPointerException at length(), failing issue; the prefix counts
        // UTF-16 chars, not bytes.
        builder.append(value.length()).append(':').append(value).append('\n');
    }

    /** One chunk position. */
    public record ChunkCoordinate(int x, int z) {
        long packed() {
            // x fills the high 32 bits and z the low 32; the mask stops a negative z from
            // sign-extending over x, so 1,-1 packs to 0x00000001FFFFFFFF instead of -1.
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }
    }

    /** Fast lookups over the feature-source and effect-envelope chunk sets. */
    public static final class Geometry {
        /**
         * Packed chunk keys of S and E, matched against packed() of each queried chunk.
         */
        private final Set<Long> featureSources;
        private final Set<Long> effectEnvelope;
        private final int minChunkX;
        private final int maxChunkX;
        private final int minChunkZ;
        private final int maxChunkZ;

        private Geometry(List<ChunkCoordinate> featureSources, List<ChunkCoordinate> effectEnvelope) {
            this.featureSources = packed(featureSources);
            this.effectEnvelope = packed(effectEnvelope);
            // Bounds cover only E; with an empty envelope the minimum stays Integer.MAX_VALUE and
            // the maximum Integer.MIN_VALUE, so every box query scans an empty range and returns
            // false.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (ChunkCoordinate coordinate : effectEnvelope) {
                minX = Math.min(minX, coordinate.x());
                maxX = Math.max(maxX, coordinate.x());
                minZ = Math.min(minZ, coordinate.z());
                maxZ = Math.max(maxZ, coordinate.z());
            }
            this.minChunkX = minX;
            this.maxChunkX = maxX;
            this.minChunkZ = minZ;
            this.maxChunkZ = maxZ;
        }

        private static Set<Long> packed(List<ChunkCoordinate> coordinates) {
            final Set<Long> result = new HashSet<>(coordinates.size() * 2);
            for (ChunkCoordinate coordinate : coordinates) {
                result.add(coordinate.packed());
            }
            // Set.copyOf makes the sets unmodifiable once the HashSet has collected them.
            return Set.copyOf(result);
        }

        /** True when the chunk is a feature source of the pilot region. */
        public boolean suppressesFeaturesAt(int chunkX, int chunkZ) {
            return featureSources.contains(new ChunkCoordinate(chunkX, chunkZ).packed());
        }

        /** True when any chunk column the block box covers lies in the effect envelope; y is ignored. */
        public boolean intersectsEffectEnvelopeBlocks(
                int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            // Corners may come in either order; each block range becomes chunks through floorDiv
            // and is clamped to E's bounding chunks, so a huge box scans at most that square. A
            // box from x -5 to 20 covers chunks -1 to 1.
            final int fromX = Math.max(Math.floorDiv(Math.min(minX, maxX), 16), minChunkX);
            final int toX = Math.min(Math.floorDiv(Math.max(minX, maxX), 16), maxChunkX);
            final int fromZ = Math.max(Math.floorDiv(Math.min(minZ, maxZ), 16), minChunkZ);
            final int toZ = Math.min(Math.floorDiv(Math.max(minZ, maxZ), 16), maxChunkZ);
            for (int x = fromX; x <= toX; x++) {
                for (int z = fromZ; z <= toZ; z++) {
                    if (effectEnvelope.contains(new ChunkCoordinate(x, z).packed())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** An issued policy, bound to the active generation it was issued for. */
    public static final class Ready {
        private final V10PilotRegionAuthority.IssuanceValues values;
        private final String pilotAnchorId;
        private final int pilotAnchorX;
        private final int pilotAnchorZ;
        private final String policyRoot;
        private final List<ChunkCoordinate> pilotTargets;
        private final List<ChunkCoordinate> featureSources;
        private final List<ChunkCoordinate> effectEnvelope;
        private final Geometry geometry;

        private Ready(
                V10PilotRegionAuthority.IssuanceValues values,
                String pilotAnchorId,
                int pilotAnchorX,
                int pilotAnchorZ,
                String policyRoot,
                List<ChunkCoordinate> pilotTargets,
                List<ChunkCoordinate> featureSources,
                List<ChunkCoordinate> effectEnvelope) {
            // The lists are kept as passed; issue passes the List.copyOf results of pilotTargets
            // and dilate, so the accessors hand out unmodifiable lists.
            this.values = values;
            this.pilotAnchorId = pilotAnchorId;
            this.pilotAnchorX = pilotAnchorX;
            this.pilotAnchorZ = pilotAnchorZ;
            this.policyRoot = policyRoot;
            this.pilotTargets = pilotTargets;
            this.featureSources = featureSources;
            this.effectEnvelope = effectEnvelope;
            // Geometry is built once here from S and E, so its lookups always match the lists this
            // Ready returns.
            this.geometry = new Geometry(featureSources, effectEnvelope);
        }

        /**
         * These accessors read through to the stored issuance values.
         */
        public long worldSeed() {
            return values.worldSeed();
        }

        public String dimensionId() {
            return values.dimensionId();
        }

        public String generatorDescriptorRoot() {
            return values.generatorDescriptorRoot();
        }

        public long loadGeneration() {
            return values.loadGeneration();
        }

        public long reloadAttemptOrdinal() {
            return values.reloadAttemptOrdinal();
        }

        public String generationRoot() {
            return values.generationRoot();
        }

        public String packLockRoot() {
            return values.packLockRoot();
        }

        public V10PilotRegionAuthority.ActiveGeneration activeGeneration() {
            return values.activeGeneration();
        }

        public String pilotAnchorId() {
            return pilotAnchorId;
        }

        public int pilotAnchorX() {
            return pilotAnchorX;
        }

        public int pilotAnchorZ() {
            return pilotAnchorZ;
        }

        public String policyRoot() {
            return policyRoot;
        }

        public List<ChunkCoordinate> pilotTargets() {
            return pilotTargets;
        }

        public List<ChunkCoordinate> featureSources() {
            return featureSources;
        }

        public List<ChunkCoordinate> effectEnvelope() {
            return effectEnvelope;
        }

        public Geometry geometry() {
            return geometry;
        }
    }
}
