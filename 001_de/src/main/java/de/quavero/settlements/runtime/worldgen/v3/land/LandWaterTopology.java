/*
 * Holds a persisted land/water layout for one world seed and checks it when it is built. The
 * layout is either a synthetic one (an ocean wedge with a noisy coast, river strips, lake
 * ellipses, five-flag certificates and a filled audit) or a delegated-native one whose ocean,
 * rivers, lakes and audit must all be empty or zero. For the synthetic kind, samplePacked sorts
 * each block into a WaterClass by checking ocean, coast, rivers and lakes in that order, and packs
 * the class, a depth and the signed ocean distance into one long. guaranteesDrySquare combines
 * conservative bounds from the ocean, rivers and lakes. The whole record round-trips through
 * CODEC, which also feeds canonicalBytes and canonicalHash.
 */
package de.quavero.settlements.runtime.worldgen.v3.land;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Components are checked in the compact constructor, so any instance, decoded or built in code,
 * has already passed the version, authority, certificate and audit rules.
 */
public record LandWaterTopology(
        int schemaVersion,
        int topologyVersion,
        String contractId,
        NatureAuthority natureAuthority,
        long worldSeed,
        int topologyAttempt,
        OceanField oceanField,
        List<RiverField> rivers,
        List<LakeField> lakes,
        List<LandComponentCertificate> landCertificates,
        TopologyAudit audit) {

    /**
     * The schema codec only accepts 1, and the constructor rejects any other schema version too.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Version 2 must be paired with CONTRACT_ID and DELEGATED_NATIVE; version 1 is only accepted
     * with the v1 contract string and SYNTHETIC_V1.
     */
    public static final int TOPOLOGY_VERSION = 2;
    public static final String CONTRACT_ID = "b7_settlements:city_world/land_water_v2";
    /**
     * Minimum transition band per certificate, enforced by both the certificate constructor and
     * the synthetic certificate check.
     */
    public static final int REQUIRED_TRANSITION_BLOCKS = 112;
    public static final int REQUIRED_CERTIFICATE_HALF_EXTENT_BLOCKS = 640;

    /**
     * nature_authority is optional and defaults to SYNTHETIC_V1 when absent, so older version-1
     * documents without the field still decode and pass the constructor. topology_attempt is
     * limited to 0..64.
     */
    public static final Codec<LandWaterTopology> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 1).fieldOf("schema_version").forGetter(LandWaterTopology::schemaVersion),
            Codec.intRange(1, 2).fieldOf("topology_version").forGetter(LandWaterTopology::topologyVersion),
            Codec.STRING.fieldOf("contract_id").forGetter(LandWaterTopology::contractId),
            NatureAuthority.CODEC.optionalFieldOf("nature_authority", NatureAuthority.SYNTHETIC_V1)
                    .forGetter(LandWaterTopology::natureAuthority),
            Codec.LONG.fieldOf("world_seed").forGetter(LandWaterTopology::worldSeed),
            Codec.intRange(0, 64).fieldOf("topology_attempt").forGetter(LandWaterTopology::topologyAttempt),
            OceanField.CODEC.fieldOf("ocean_field").forGetter(LandWaterTopology::oceanField),
            RiverField.CODEC.listOf().fieldOf("rivers").forGetter(LandWaterTopology::rivers),
            LakeField.CODEC.listOf().fieldOf("lakes").forGetter(LandWaterTopology::lakes),
            LandComponentCertificate.CODEC.listOf().fieldOf("land_certificates")
                    .forGetter(LandWaterTopology::landCertificates),
            TopologyAudit.CODEC.fieldOf("audit").forGetter(LandWaterTopology::audit)
    ).apply(instance, LandWaterTopology::new));

    /**
     * The ordinal is stored in the low three bits of a packed sample, so the order of these
     * constants is part of the packed format; adding or reordering constants changes what stored
     * values decode to.
     */
    public enum WaterClass {
        LAND,
        COAST,
        OCEAN,
        RIVER,
        SCENIC_WATER
    }

    /// Which source owns the nature layout: the synthetic V1 ocean, river and
    /// lake fields, or the delegated-native world, which carries no such fields.
    public enum NatureAuthority {
        SYNTHETIC_V1,
        DELEGATED_NATIVE;

        /**
         * Decoding upper-cases the string before valueOf, so the case of the input does not
         * matter. An unknown name makes valueOf throw IllegalArgumentException. Encoding writes
         * the lower-case name.
         */
        private static final Codec<NatureAuthority> CODEC = Codec.STRING.xmap(
                value -> NatureAuthority.valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    public enum OceanMode {
        NOISY_OPEN_COAST,
        DELEGATED_NATIVE;

        private static final Codec<OceanMode> CODEC = Codec.STRING.xmap(
                value -> OceanMode.valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Fills in SYNTHETIC_V1, so this form only passes validation with topology version 1 and the
     * v1 contract id.
     */
    public LandWaterTopology(int schemaVersion,
                             int topologyVersion,
                             String contractId,
                             long worldSeed,
                             int topologyAttempt,
                             OceanField oceanField,
                             List<RiverField> rivers,
                             List<LakeField> lakes,
                             List<LandComponentCertificate> landCertificates,
                             TopologyAudit audit) {
        this(schemaVersion, topologyVersion, contractId, NatureAuthority.SYNTHETIC_V1,
                worldSeed, topologyAttempt, oceanField, rivers, lakes, landCertificates, audit);
    }

    /**
     * Checks run in a fixed order: versions and authority first, then null handling and the
     * certificate sort, then each certificate, then the audit. Later steps rely on authority being
     * non-null and on certificates already being sorted.
     */
    public LandWaterTopology {
        NatureAuthority authority = Objects.requireNonNull(natureAuthority, "nature authority");
        // Because && binds tighter than ||, the negated group accepts exactly two combinations:
        // (2, CONTRACT_ID, DELEGATED_NATIVE) or (1, v1 contract, SYNTHETIC_V1).
        if (schemaVersion != CURRENT_SCHEMA_VERSION
                || !(topologyVersion == TOPOLOGY_VERSION
                && CONTRACT_ID.equals(contractId)
                && authority == NatureAuthority.DELEGATED_NATIVE
                || topologyVersion == 1
                && "b7_settlements:city_world/land_water_v1".equals(contractId)
                && authority == NatureAuthority.SYNTHETIC_V1)) {
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 land/water topology");
        }
        oceanField = Objects.requireNonNull(oceanField, "ocean field");
        // Null river and lake lists become empty lists, and non-null ones are copied, so the
        // record does not share the caller's list.
        rivers = rivers == null ? List.of() : List.copyOf(rivers);
        lakes = lakes == null ? List.of() : List.copyOf(lakes);
        // Certificates are sorted by zone progression index, so input order does not matter and
        // the stored and encoded order is canonical. A null list becomes empty and then fails the
        // size check below.
        landCertificates = landCertificates == null ? List.of() : landCertificates.stream()
                .sorted(Comparator.comparingInt(certificate -> certificate.zone().progressionIndex()))
                .toList();
        audit = Objects.requireNonNull(audit, "land/water topology audit");
        // Exactly one certificate per MacroZone constant is required.
        if (landCertificates.size() != MacroZone.values().length) {
            throw new IllegalArgumentException("land/water topology requires five certificates");
        }
        // After sorting, position i must hold progression index i, which rules out duplicates and
        // gaps. For example, indices 0,1,1,3,4 fail at position 2, where index 1 is found.
        for (int index = 0; index < landCertificates.size(); index++) {
            LandComponentCertificate certificate = landCertificates.get(index);
            if (certificate.zone().progressionIndex() != index) {
                throw new IllegalArgumentException("invalid mandatory land certificate");
            }
            // A synthetic certificate must be connected, dry, valid for all four rotations, and
            // have at least REQUIRED_TRANSITION_BLOCKS of transition.
            if (authority == NatureAuthority.SYNTHETIC_V1
                    && (!certificate.connected()
                    || !certificate.analyticallyDry()
                    || !certificate.supportsAllFourRotations()
                    || certificate.transitionBlocks() < REQUIRED_TRANSITION_BLOCKS)) {
                throw new IllegalArgumentException("invalid mandatory land certificate");
            }
            // A delegated-native certificate must have all three flags false; it marks a planning
            // location, not a verified dry area.
            if (authority == NatureAuthority.DELEGATED_NATIVE
                    && (certificate.connected()
                    || certificate.analyticallyDry()
                    || certificate.supportsAllFourRotations())) {
                throw new IllegalArgumentException("invalid mandatory land certificate");
            }
        }
        boolean auditFailure = false;
        // Synthetic audit limits: at most 15% ocean, no closed ocean paths or non-zero winding, an
        // ocean angular share of at most 0.375, at least four dry passages, and every zone
        // certified. An all-zero audit therefore fails here on dryPassageCount.
        if (authority == NatureAuthority.SYNTHETIC_V1
                && (audit.oceanFraction() > 0.150D
                || audit.closedOceanPaths() != 0
                || audit.nonZeroWindingComponents() != 0
                || audit.maximumOceanAngularShare() > 0.375D
                || audit.dryPassageCount() < 4
                || audit.certifiedMandatoryZones() != MacroZone.values().length)) {
            auditFailure = true;
        }
        // A delegated-native topology must have a delegated ocean, no rivers or lakes, and an
        // audit in which every field is zero.
        if (authority == NatureAuthority.DELEGATED_NATIVE
                && (oceanField.mode() != OceanMode.DELEGATED_NATIVE
                || !rivers.isEmpty()
                || !lakes.isEmpty()
                || audit.gridStepBlocks() != 0
                || audit.angularSamplesPerBand() != 0
                || audit.sampledCells() != 0
                || audit.oceanCells() != 0
                || audit.riverCells() != 0
                || audit.scenicWaterCells() != 0
                || audit.oceanFraction() != 0.0D
                || audit.oceanComponents() != 0
                || audit.closedOceanPaths() != 0
                || audit.nonZeroWindingComponents() != 0
                || audit.maximumOceanAngularShare() != 0.0D
                || audit.dryPassageCount() != 0
                || audit.certifiedMandatoryZones() != 0)) {
            auditFailure = true;
        }
        if (auditFailure) throw new IllegalArgumentException("land/water ring exclusion audit failed");
    }

    /**
     * Unpacks samplePacked using the same bit layout as the static packed accessors below.
     */
    public Sample sample(int blockX, int blockZ) {
        long packed = samplePacked(blockX, blockZ);
        return new Sample(WaterClass.values()[(int) (packed & 7L)],
                (int) ((packed >>> 3) & 63L),
                (int) (packed >> 9));
    }

    /**
     * The first match wins, in this order: ocean, coast, river, lake, otherwise land. The packed
     * score is always the signed ocean distance, whichever class matched.
     */
    public long samplePacked(int blockX, int blockZ) {
        // A delegated-native topology holds no synthetic water to sample.
        if (natureAuthority == NatureAuthority.DELEGATED_NATIVE) {
            throw new IllegalStateException("delegated-native C3 topology is not a terrain or water sampler");
        }
        double signedOceanDistance = oceanField.signedDistance(blockX, blockZ);
        // Negative distances lie inside the ocean. With a coast width of 64, a distance of -100
        // gives OCEAN, -64 gives COAST because the strict test fails, and 65 moves on to the river
        // and lake checks.
        if (signedOceanDistance < -oceanField.coastWidthBlocks()) {
            int depth = oceanField.oceanDepthBlocks(blockX, blockZ);
            return pack(WaterClass.OCEAN, depth, signedOceanDistance);
        }
        if (signedOceanDistance <= oceanField.coastWidthBlocks()) {
            return pack(WaterClass.COAST, 0, signedOceanDistance);
        }
        // Rivers are checked before lakes, so where the two overlap the block is reported as RIVER
        // with the river's depth.
        for (int i = 0; i < rivers.size(); i++) {
            RiverField river = rivers.get(i);
            if (river.contains(blockX, blockZ)) {
                return pack(WaterClass.RIVER, river.depthBlocks(), signedOceanDistance);
            }
        }
        for (int i = 0; i < lakes.size(); i++) {
            LakeField lake = lakes.get(i);
            if (lake.contains(blockX, blockZ)) {
                return pack(WaterClass.SCENIC_WATER, lake.depthBlocks(), signedOceanDistance);
            }
        }
        return pack(WaterClass.LAND, 0, signedOceanDistance);
    }

    /**
     * Reads bits 0–2. Only the values 0..4 map to a constant; larger values would index past the
     * end of values().
     */
    public static WaterClass packedWaterClass(long packed) {
        return WaterClass.values()[(int) (packed & 7L)];
    }

    public static int packedDepthBlocks(long packed) {
        return (int) ((packed >>> 3) & 63L);
    }

    public static int packedScoreQ12(long packed) {
        // The signed shift keeps the sign of the score. For example, a score of -1.5 packs as
        // -6144 and reads back as -6144, which is -1.5 × 4096.
        return (int) (packed >> 9);
    }

    /// Only the synthetic authority guarantees dry land; delegated-native
    /// certificates serve as planning anchors only.
    public Optional<LandComponentCertificate> guaranteedLand(MacroZone zone) {
        // Gives an empty result for delegated-native topologies even though their certificates
        // exist.
        if (natureAuthority != NatureAuthority.SYNTHETIC_V1) return Optional.empty();
        return planningAnchor(zone);
    }

    /// Returns the certificate of the given zone regardless of authority,
    /// without granting the dry-land guarantee above.
    public Optional<LandComponentCertificate> planningAnchor(MacroZone zone) {
        // Linear scan over the sorted certificates; the constructor ensures each zone appears at
        // most once.
        for (int index = 0; index < landCertificates.size(); index++) {
            LandComponentCertificate certificate = landCertificates.get(index);
            if (certificate.zone() == zone) return Optional.of(certificate);
        }
        return Optional.empty();
    }

    /**
     * False means the dry status is unproven, not that the square is wet. Every test used is a
     * conservative over-estimate of where water can be.
     */
    public boolean guaranteesDrySquare(int centreBlockX, int centreBlockZ, int halfExtentBlocks) {
        if (natureAuthority != NatureAuthority.SYNTHETIC_V1) return false;
        // Encloses the square in its circumscribed circle. For example, half extent 640 gives
        // ceil(1.4142 × 640) = ceil(905.1) = 906.
        int circumradius = (int) Math.ceil(Math.sqrt(2.0D) * halfExtentBlocks);
        // The ocean check uses the circle; the rivers and lakes are then tested against the
        // axis-aligned square itself.
        if (!oceanField.guaranteesLandCircle(centreBlockX, centreBlockZ, circumradius)) return false;
        int minX = centreBlockX - halfExtentBlocks;
        int maxX = centreBlockX + halfExtentBlocks;
        int minZ = centreBlockZ - halfExtentBlocks;
        int maxZ = centreBlockZ + halfExtentBlocks;
        for (RiverField river : rivers) {
            if (river.intersects(minX, minZ, maxX, maxZ)) return false;
        }
        for (LakeField lake : lakes) {
            if (lake.intersects(minX, minZ, maxX, maxZ)) return false;
        }
        return true;
    }

    /**
     * Certificates are already sorted, so their input order does not affect these bytes. Rivers
     * and lakes keep the order they were given in.
     */
    public byte[] canonicalBytes() {
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    /**
     * Digest of canonicalBytes computed by CityWorldV3Math.sha256, so it changes whenever any
     * encoded field or list order changes.
     */
    public String canonicalHash() {
        return CityWorldV3Math.sha256(canonicalBytes());
    }

    public boolean delegatesNativeNature() {
        return natureAuthority == NatureAuthority.DELEGATED_NATIVE;
    }

    /**
     * Decoded form of a packed sample: depth is 0..63 and the score is the signed ocean distance
     * in 1/4096 blocks.
     */
    public record Sample(WaterClass waterClass, int depthBlocks, int scoreQ12) {
        public Sample {
            Objects.requireNonNull(waterClass, "water class");
        }
    }

    /// Open-ocean wedge along one of sixteen directions, with a coastline
    /// shifted by three octaves of value noise.
    public record OceanField(OceanMode mode, long salt, int primaryCellSizeBlocks,
                             int secondaryCellSizeBlocks, int tertiaryCellSizeBlocks,
                             int directionIndex, int offsetX, int offsetZ, int tipBlocks,
                             int slopeQ16, int noiseAmplitudeBlocks, int coastWidthBlocks,
                             boolean usesZoneOrigin, boolean usesRingDistance) {
        /**
         * Unit vectors for sixteen directions in steps of π/8. RiverField reuses the same arrays.
         */
        private static final double[] COS = new double[16];
        private static final double[] SIN = new double[16];

        static {
            for (int direction = 0; direction < COS.length; direction++) {
                // For example, direction 4 gives an angle of π/2, so COS is about 0 and SIN is 1.
                double angle = direction * (Math.PI / 8.0D);
                COS[direction] = Math.cos(angle);
                SIN[direction] = Math.sin(angle);
            }
        }

        public static final Codec<OceanField> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                OceanMode.CODEC.fieldOf("mode").forGetter(OceanField::mode),
                Codec.LONG.fieldOf("salt").forGetter(OceanField::salt),
                Codec.INT.fieldOf("primary_cell_size_blocks").forGetter(OceanField::primaryCellSizeBlocks),
                Codec.INT.fieldOf("secondary_cell_size_blocks").forGetter(OceanField::secondaryCellSizeBlocks),
                Codec.INT.fieldOf("tertiary_cell_size_blocks").forGetter(OceanField::tertiaryCellSizeBlocks),
                Codec.intRange(0, 15).fieldOf("direction_index").forGetter(OceanField::directionIndex),
                Codec.INT.fieldOf("offset_x").forGetter(OceanField::offsetX),
                Codec.INT.fieldOf("offset_z").forGetter(OceanField::offsetZ),
                Codec.INT.fieldOf("tip_blocks").forGetter(OceanField::tipBlocks),
                Codec.INT.fieldOf("slope_q16").forGetter(OceanField::slopeQ16),
                Codec.INT.fieldOf("noise_amplitude_blocks").forGetter(OceanField::noiseAmplitudeBlocks),
                Codec.INT.fieldOf("coast_width_blocks").forGetter(OceanField::coastWidthBlocks),
                Codec.BOOL.fieldOf("uses_zone_origin").forGetter(OceanField::usesZoneOrigin),
                Codec.BOOL.fieldOf("uses_ring_distance").forGetter(OceanField::usesRingDistance)
        ).apply(instance, OceanField::new));

        /**
         * Delegated mode must have every number zero and both flags false. Synthetic mode needs a
         * non-zero salt, strictly decreasing cell sizes with the primary at least 512, slopeQ16
         * between 16384 and 131072 (0.25 to 2.0 in Q16), a non-negative amplitude, a coast width
         * of at least 64, and both flags false.
         */
        public OceanField {
            Objects.requireNonNull(mode, "ocean mode");
            boolean delegatedShapeInvalid = mode == OceanMode.DELEGATED_NATIVE
                    && (salt != 0L
                    || primaryCellSizeBlocks != 0
                    || secondaryCellSizeBlocks != 0
                    || tertiaryCellSizeBlocks != 0
                    || directionIndex != 0
                    || offsetX != 0
                    || offsetZ != 0
                    || tipBlocks != 0
                    || slopeQ16 != 0
                    || noiseAmplitudeBlocks != 0
                    || coastWidthBlocks != 0
                    || usesZoneOrigin
                    || usesRingDistance);
            boolean syntheticShapeInvalid = mode != OceanMode.DELEGATED_NATIVE
                    && (salt == 0L
                    || primaryCellSizeBlocks < 512
                    || secondaryCellSizeBlocks >= primaryCellSizeBlocks
                    || tertiaryCellSizeBlocks >= secondaryCellSizeBlocks
                    || slopeQ16 < 16384
                    || slopeQ16 > 131072
                    || noiseAmplitudeBlocks < 0
                    || coastWidthBlocks < 64
                    || usesZoneOrigin
                    || usesRingDistance);
            if (delegatedShapeInvalid || syntheticShapeInvalid) {
                throw new IllegalArgumentException("invalid independent open-ocean field");
            }
        }

        /**
         * Rotates the offset into along and across axes. Points beyond the noisy tip along the
         * direction, or outside a wedge that widens behind the tip, are positive. For example,
         * with tip 0, amplitude 0 and slope 65536 (1.0), the point along=-200, across=50 gives
         * landward -200 and seaward 200, so the result is max(-200, -150) = -150.
         */
        public double signedDistance(int blockX, int blockZ) {
            // Delegated mode returns positive infinity, which lies outside every ocean and coast
            // band.
            if (mode == OceanMode.DELEGATED_NATIVE) return Double.POSITIVE_INFINITY;
            double relativeX = (double) blockX - offsetX;
            double relativeZ = (double) blockZ - offsetZ;
            double cos = COS[directionIndex];
            double sin = SIN[directionIndex];
            double along = relativeX * cos + relativeZ * sin;
            double across = -relativeX * sin + relativeZ * cos;
            double coastline = CityWorldV3Math.valueNoise2d(salt, blockX, blockZ, primaryCellSizeBlocks) * 0.62D;
            // XORing the salt with fixed constants gives each octave its own noise. The weights
            // 0.62, 0.27 and 0.11 add up to 1.
            coastline += CityWorldV3Math.valueNoise2d(salt ^ 0x9E3779B97F4A7C15L,
                    blockX, blockZ, secondaryCellSizeBlocks) * 0.27D;
            coastline += CityWorldV3Math.valueNoise2d(salt ^ 0xD1B54A32D192ED03L,
                    blockX, blockZ, tertiaryCellSizeBlocks) * 0.11D;
            double tide = tipBlocks + coastline * noiseAmplitudeBlocks;
            double landward = along - tide;
            // The wedge half-width grows by slope × the distance behind the tide line, and is
            // clamped at 0 beyond it.
            double seaward = Math.max(0.0D, (tide - along) * (slopeQ16 / 65_536.0D));
            return Math.max(landward, Math.abs(across) - seaward);
        }

        /**
         * Compares the circle with a tip widened by noiseAmplitudeBlocks plus coastWidthBlocks and
         * ignores the actual noise values, so one check covers every coastline shape. Delegated
         * mode always returns false.
         */
        public boolean guaranteesLandCircle(int centreX, int centreZ, int radius) {
            if (mode == OceanMode.DELEGATED_NATIVE) return false;
            double relativeX = (double) centreX - offsetX;
            double relativeZ = (double) centreZ - offsetZ;
            double cos = COS[directionIndex];
            double sin = SIN[directionIndex];
            double along = relativeX * cos + relativeZ * sin;
            double across = -relativeX * sin + relativeZ * cos;
            double amplitude = noiseAmplitudeBlocks + coastWidthBlocks;
            double landward = along - radius;
            // The whole circle lies beyond the widened tip.
            if (landward >= tipBlocks + amplitude) return true;
            double tip = tipBlocks + amplitude;
            // Uses the wedge width at the circle's most seaward point, where it is widest. For
            // example, with tip 0, noise 0, coast 64, slope 1.0, along 0, across 1000 and radius
            // 100: seaward = (64 + 100) × 1 = 164, and 900 ≥ 164 + 64, so the result is true.
            double seaward = (tip - landward) * (slopeQ16 / 65_536.0D);
            return Math.abs(across) - radius >= seaward + amplitude;
        }

        /**
         * Ocean depth is 6 plus one block per 160 blocks inside the coast, capped at 32. For
         * example, a signed distance of -1000 gives 6 + 6 = 12.
         */
        public int oceanDepthBlocks(int blockX, int blockZ) {
            if (mode == OceanMode.DELEGATED_NATIVE) return 0;
            double depth = -signedDistance(blockX, blockZ);
            return 6 + Math.min(26, Math.max(0, (int) (depth / 160.0D)));
        }
    }

    /// Meandering river strip. Its intersection test uses a conservative
    /// circular bound around the river centre.
    public record RiverField(long salt, int directionIndex, int centerX, int centerZ,
                             int halfLengthBlocks, int halfWidthBlocks, int depthBlocks,
                             int meanderCellSizeBlocks, int meanderAmplitudeBlocks) {
        /**
         * Shares the ocean direction tables, so a direction index means the same heading for
         * oceans and rivers.
         */
        private static final double[] COS = OceanField.COS;
        private static final double[] SIN = OceanField.SIN;

        public static final Codec<RiverField> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("salt").forGetter(RiverField::salt),
                Codec.intRange(0, 15).fieldOf("direction_index").forGetter(RiverField::directionIndex),
                Codec.INT.fieldOf("center_x").forGetter(RiverField::centerX),
                Codec.INT.fieldOf("center_z").forGetter(RiverField::centerZ),
                Codec.INT.fieldOf("half_length_blocks").forGetter(RiverField::halfLengthBlocks),
                Codec.intRange(2, 16).fieldOf("half_width_blocks").forGetter(RiverField::halfWidthBlocks),
                Codec.intRange(1, 32).fieldOf("depth_blocks").forGetter(RiverField::depthBlocks),
                Codec.INT.fieldOf("meander_cell_size_blocks").forGetter(RiverField::meanderCellSizeBlocks),
                Codec.INT.fieldOf("meander_amplitude_blocks").forGetter(RiverField::meanderAmplitudeBlocks)
        ).apply(instance, RiverField::new));

        /**
         * Repeats the codec ranges and adds minimums for length and meander cell size, so rivers
         * built in code meet the same rules as decoded ones.
         */
        public RiverField {
            if (salt == 0L || directionIndex < 0 || directionIndex >= 16
                    || halfLengthBlocks < 256 || halfWidthBlocks < 2 || halfWidthBlocks > 16
                    || depthBlocks < 1 || depthBlocks > 32
                    || meanderCellSizeBlocks < 128 || meanderAmplitudeBlocks < 0) {
                throw new IllegalArgumentException("invalid V3 river field");
            }
        }

        /**
         * Rejects points beyond the strip's length first, so the noise is only sampled for
         * candidates. The centreline is shifted sideways by noise × meander amplitude, and the
         * point must lie within halfWidth of it.
         */
        public boolean contains(int blockX, int blockZ) {
            double relativeX = (double) blockX - centerX;
            double relativeZ = (double) blockZ - centerZ;
            if (Math.abs(relativeX * COS[directionIndex] + relativeZ * SIN[directionIndex])
                    > halfLengthBlocks) {
                return false;
            }
            double across = -relativeX * SIN[directionIndex] + relativeZ * COS[directionIndex];
            double meander = CityWorldV3Math.valueNoise2d(salt, blockX, blockZ, meanderCellSizeBlocks)
                    * meanderAmplitudeBlocks;
            return Math.abs(across - meander) <= halfWidthBlocks;
        }

        /**
         * Treats the box as a circle around its midpoint with radius equal to half its diagonal,
         * and tests it against a circle around the river centre. A true result may be a false
         * positive. For example, a box from 0 to 100 on both axes has its sample point at 50 and a
         * radius of ceil(70.71) = 71.
         */
        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            int sampleX = minX + (maxX - minX) / 2;
            int sampleZ = minZ + (maxZ - minZ) / 2;
            int projectedRadius = (int) Math.ceil(Math.hypot(maxX - minX, maxZ - minZ) / 2.0D);
            return Math.hypot(sampleX - centerX, sampleZ - centerZ)
                    <= halfLengthBlocks + projectedRadius + meanderAmplitudeBlocks + halfWidthBlocks;
        }
    }

    public record LakeField(long salt, int centerX, int centerZ, int radiusXBlocks,
                            int radiusZBlocks, int depthBlocks, int edgeNoiseBlocks) {
        public static final Codec<LakeField> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("salt").forGetter(LakeField::salt),
                Codec.INT.fieldOf("center_x").forGetter(LakeField::centerX),
                Codec.INT.fieldOf("center_z").forGetter(LakeField::centerZ),
                Codec.intRange(8, 96).fieldOf("radius_x_blocks").forGetter(LakeField::radiusXBlocks),
                Codec.intRange(8, 96).fieldOf("radius_z_blocks").forGetter(LakeField::radiusZBlocks),
                Codec.intRange(1, 16).fieldOf("depth_blocks").forGetter(LakeField::depthBlocks),
                Codec.intRange(0, 16).fieldOf("edge_noise_blocks").forGetter(LakeField::edgeNoiseBlocks)
        ).apply(instance, LakeField::new));

        public LakeField {
            if (salt == 0L) throw new IllegalArgumentException("lake salt is required");
        }

        /**
         * Noise changes both radii by the same amount, with a minimum radius of 4 so the ellipse
         * never collapses. The point is inside when the normalised squared distance is at most 1.
         */
        public boolean contains(int blockX, int blockZ) {
            double edge = CityWorldV3Math.valueNoise2d(salt, blockX, blockZ, 64) * edgeNoiseBlocks;
            double radiusX = Math.max(4.0D, radiusXBlocks + edge);
            double radiusZ = Math.max(4.0D, radiusZBlocks + edge);
            double normalizedX = (blockX - centerX) / radiusX;
            double normalizedZ = (blockZ - centerZ) / radiusZ;
            return normalizedX * normalizedX + normalizedZ * normalizedZ <= 1.0D;
        }

        /**
         * Clamps the lake centre into the box to find the box's nearest point, and tests that
         * point against the ellipse with both radii enlarged by edgeNoiseBlocks. A centre inside
         * the box gives a distance of 0 and a true result.
         */
        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            int nearestX = Math.max(minX, Math.min(maxX, centerX));
            int nearestZ = Math.max(minZ, Math.min(maxZ, centerZ));
            double normalizedX = (nearestX - centerX) / (double) (radiusXBlocks + edgeNoiseBlocks);
            double normalizedZ = (nearestZ - centerZ) / (double) (radiusZBlocks + edgeNoiseBlocks);
            return normalizedX * normalizedX + normalizedZ * normalizedZ <= 1.0D;
        }
    }

    /// Square land area certified for one macro zone.
    public record LandComponentCertificate(MacroZone zone, int centerX, int centerZ,
                                           int halfExtentBlocks, int transitionBlocks,
                                           boolean connected, boolean analyticallyDry,
                                           boolean supportsAllFourRotations,
                                           int sectorOrdinal) {
        public static final Codec<LandComponentCertificate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MacroZone.CODEC.fieldOf("zone").forGetter(LandComponentCertificate::zone),
                Codec.INT.fieldOf("center_x").forGetter(LandComponentCertificate::centerX),
                Codec.INT.fieldOf("center_z").forGetter(LandComponentCertificate::centerZ),
                Codec.INT.fieldOf("half_extent_blocks").forGetter(LandComponentCertificate::halfExtentBlocks),
                Codec.INT.fieldOf("transition_blocks").forGetter(LandComponentCertificate::transitionBlocks),
                Codec.BOOL.fieldOf("connected").forGetter(LandComponentCertificate::connected),
                Codec.BOOL.fieldOf("analytically_dry").forGetter(LandComponentCertificate::analyticallyDry),
                Codec.BOOL.fieldOf("supports_all_four_rotations")
                        .forGetter(LandComponentCertificate::supportsAllFourRotations),
                Codec.INT.fieldOf("sector_ordinal").forGetter(LandComponentCertificate::sectorOrdinal)
        ).apply(instance, LandComponentCertificate::new));

        /**
         * These geometry limits apply to every authority; the flag rules depend on authority and
         * are checked by the outer constructor.
         */
        public LandComponentCertificate {
            Objects.requireNonNull(zone, "land certificate zone");
            if (halfExtentBlocks < REQUIRED_CERTIFICATE_HALF_EXTENT_BLOCKS
                    || transitionBlocks < REQUIRED_TRANSITION_BLOCKS
                    || sectorOrdinal < 0) {
                throw new IllegalArgumentException("invalid land certificate geometry");
            }
        }
    }

    /// Aggregate topology audit; an all-zero audit denotes a delegated-native
    /// topology and skips the range checks.
    public record TopologyAudit(int gridStepBlocks,
                                int angularSamplesPerBand,
                                int sampledCells,
                                int oceanCells,
                                int riverCells,
                                int scenicWaterCells,
                                double oceanFraction,
                                int oceanComponents,
                                int closedOceanPaths,
                                int nonZeroWindingComponents,
                                double maximumOceanAngularShare,
                                int dryPassageCount,
                                int certifiedMandatoryZones) {
        public static final Codec<TopologyAudit> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("grid_step_blocks").forGetter(TopologyAudit::gridStepBlocks),
                Codec.INT.fieldOf("angular_samples_per_band").forGetter(TopologyAudit::angularSamplesPerBand),
                Codec.INT.fieldOf("sampled_cells").forGetter(TopologyAudit::sampledCells),
                Codec.INT.fieldOf("ocean_cells").forGetter(TopologyAudit::oceanCells),
                Codec.INT.fieldOf("river_cells").forGetter(TopologyAudit::riverCells),
                Codec.INT.fieldOf("scenic_water_cells").forGetter(TopologyAudit::scenicWaterCells),
                Codec.DOUBLE.fieldOf("ocean_fraction").forGetter(TopologyAudit::oceanFraction),
                Codec.INT.fieldOf("ocean_components").forGetter(TopologyAudit::oceanComponents),
                Codec.INT.fieldOf("closed_ocean_paths").forGetter(TopologyAudit::closedOceanPaths),
                Codec.INT.fieldOf("non_zero_winding_components").forGetter(TopologyAudit::nonZeroWindingComponents),
                Codec.DOUBLE.fieldOf("maximum_ocean_angular_share")
                        .forGetter(TopologyAudit::maximumOceanAngularShare),
                Codec.INT.fieldOf("dry_passage_count").forGetter(TopologyAudit::dryPassageCount),
                Codec.INT.fieldOf("certified_mandatory_zones").forGetter(TopologyAudit::certifiedMandatoryZones)
        ).apply(instance, TopologyAudit::new));

        /**
         * Exactly all-zero is accepted as empty. Any other audit needs a positive grid step,
         * angular sample count and sampled-cell count, non-negative cell counts, and both
         * fractions within 0..1.
         */
        public TopologyAudit {
            boolean emptyAudit = gridStepBlocks == 0
                    && angularSamplesPerBand == 0
                    && sampledCells == 0
                    && oceanCells == 0
                    && riverCells == 0
                    && scenicWaterCells == 0
                    && oceanFraction == 0.0D
                    && oceanComponents == 0
                    && closedOceanPaths == 0
                    && nonZeroWindingComponents == 0
                    && maximumOceanAngularShare == 0.0D
                    && dryPassageCount == 0
                    && certifiedMandatoryZones == 0;
            boolean syntheticShapeInvalid = !emptyAudit
                    && (gridStepBlocks <= 0
                    || angularSamplesPerBand <= 0
                    || sampledCells <= 0
                    || oceanCells < 0
                    || riverCells < 0
                    || scenicWaterCells < 0
                    || oceanFraction < 0.0D
                    || oceanFraction > 1.0D
                    || maximumOceanAngularShare < 0.0D
                    || maximumOceanAngularShare > 1.0D);
            if (syntheticShapeInvalid) {
                throw new IllegalArgumentException("invalid land/water topology audit");
            }
        }
    }

    /**
     * Bit layout: bits 0–2 hold the class ordinal, bits 3–8 the depth clamped to 0..63, and bits 9
     * and up the score × 4096, rounded and limited to the int range, so infinite distances become
     * Integer.MAX_VALUE or MIN_VALUE. For example, COAST (ordinal 1) with depth 0 and score 10.25
     * packs as 1 | (41984 << 9).
     */
    private static long pack(WaterClass waterClass, int depthBlocks, double score) {
        int scoreQ12 = (int) Math.max(Integer.MIN_VALUE,
                Math.min(Integer.MAX_VALUE, Math.round(score * 4096.0D)));
        return waterClass.ordinal()
                | ((long) Math.min(63, Math.max(0, depthBlocks)) << 3)
                | ((long) scoreQ12 << 9);
    }
}
