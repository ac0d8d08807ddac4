/*
 * Record holding one persisted zone layout: origin, ring boundaries, boundary-noise settings,
 * trader anchors, progression hash and an optional shared topology. The canonical constructor
 * sorts the two lists by zone progression index and normalizes the hash. It then runs
 * ZoneLayoutValidator.validateComponents before assigning any field, so an invalid snapshot is
 * never built. CODEC decodes into the private Decoded record and then calls that constructor; on
 * encode, Decoded.from validates the snapshot again. canonicalBytes serializes through CODEC under
 * a size ceiling, and canonicalHash hashes those bytes.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.codec.DtcJson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Persisted zone-boundary contract. */
public record ZoneLayoutSnapshot(
        int schemaVersion,
        int layoutVersion,
        Origin origin,
        List<RingBoundary> ringBoundaries,
        long noiseSalt,
        int noiseAmplitudeBlocks,
        List<TraderAnchor> traderAnchors,
        String progressionHash,
        Optional<ZoneTopologyV3> sharedTopology
) {
    /**
     * Schema version that ZoneLayoutSnapshotFactory stamps on every snapshot it builds.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /** One chunk-size step inside the 30,000,000-block world border. */
    public static final int MAXIMUM_RADIUS_BLOCKS = 29_999_984;
    /**
     * normalizeResourceId checks this limit and the UTF-8 byte limit below, after trimming and
     * lowercasing.
     */
    public static final int MAX_TRADER_ANCHOR_ID_CHARACTERS = 256;
    public static final int MAX_TRADER_ANCHOR_ID_UTF8_BYTES = 256;
    /**
     * Size ceiling applied by canonicalBytes to the encoded JSON.
     */
    public static final int HARD_MAX_CANONICAL_BYTES = 16_384;

    /**
     * A namespace and a path joined by one colon. Both parts allow lowercase letters, digits,
     * underscore, dot and hyphen, and the path also allows slashes, so "mod:traders/desert"
     * matches but "Mod:x" or "mod" does not.
     */
    private static final String RESOURCE_ID_PATTERN = "[a-z0-9_.-]+:[a-z0-9_./-]+";

    /**
     * Decoding first applies the field-level range checks of Decoded.CODEC and then the snapshot
     * constructor. Its IllegalArgumentException and NullPointerException become DataResult errors
     * instead of escaping the parser.
     */
    public static final Codec<ZoneLayoutSnapshot> CODEC =
            Decoded.CODEC.flatXmap(
                    decoded -> {
                        try {
                            return DataResult.success(decoded.toSnapshot());
                        } catch (IllegalArgumentException | NullPointerException exception) {
                            // The message comes from the failing check, for example the "zone
                            // origin" label of requireNonNull.
                            return DataResult.error(exception::getMessage);
                        }
                    },
                    snapshot -> DataResult.success(Decoded.from(snapshot)));

    /**
     * Convenience form for layouts without a shared topology; it delegates with Optional.empty().
     */
    public ZoneLayoutSnapshot(
            int schemaVersion,
            int layoutVersion,
            Origin origin,
            List<RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            List<TraderAnchor> traderAnchors,
            String progressionHash
    ) {
        this(schemaVersion, layoutVersion, origin, ringBoundaries, noiseSalt, noiseAmplitudeBlocks,
                traderAnchors, progressionHash, Optional.empty());
    }

    public ZoneLayoutSnapshot(
            int schemaVersion,
            int layoutVersion,
            Origin origin,
            List<RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            List<TraderAnchor> traderAnchors,
            String progressionHash,
            Optional<ZoneTopologyV3> sharedTopology
    ) {
        Objects.requireNonNull(origin, "zone origin");
        // Sorting by progression index makes the stored order independent of input order, so the
        // same content gives the same canonical bytes and hash. The sort is stable, so entries
        // with equal indexes keep their input order.
        List<RingBoundary> boundaries = canonicalBoundaries(ringBoundaries);
        List<TraderAnchor> anchors = canonicalAnchors(traderAnchors);
        // A null hash becomes an empty string; otherwise it is trimmed and lowercased, so " AB12 "
        // is stored as "ab12". The validator decides whether the result is acceptable.
        String hash = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
        // A null Optional is replaced so the sharedTopology accessor never returns null.
        Optional<ZoneTopologyV3> topology = sharedTopology == null ? Optional.empty() : sharedTopology;
        // Validation sees the normalized values, which are exactly what gets stored.
        ZoneLayoutValidator.validateComponents(schemaVersion, layoutVersion, origin, boundaries,
                noiseSalt, noiseAmplitudeBlocks, anchors, hash, topology);

        this.schemaVersion = schemaVersion;
        this.layoutVersion = layoutVersion;
        this.origin = origin;
        this.ringBoundaries = boundaries;
        this.noiseSalt = noiseSalt;
        this.noiseAmplitudeBlocks = noiseAmplitudeBlocks;
        this.traderAnchors = anchors;
        this.progressionHash = hash;
        this.sharedTopology = topology;
    }

    /** Stable JSON payload, bounded by {@link #HARD_MAX_CANONICAL_BYTES}. */
    public byte[] canonicalBytes() {
        // Encoding goes through CODEC, so Decoded.from validates the snapshot again and the lists
        // are written in their sorted order. Port211.getOrThrow unwraps the encode result.
        byte[] bytes = DtcJson.toJsonBytes(Port211.getOrThrow(CODEC.encodeStart(JsonOps.INSTANCE, this)));
        // An oversized form throws rather than being returned truncated.
        if (bytes.length > HARD_MAX_CANONICAL_BYTES) {
            throw new IllegalStateException("bounded zone-layout canonical form exceeds its structural ceiling");
        }
        return bytes;
    }

    public String canonicalHash() {
        try {
            // SHA-256 gives 32 bytes, which HexFormat.of() renders as 64 lowercase hex characters.
            // Any exception from canonicalBytes propagates unchanged.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonicalBytes()));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * A null list fails with IllegalArgumentException and a null element with
     * NullPointerException; CODEC catches both. The returned list comes from Stream.toList and is
     * unmodifiable.
     */
    private static List<RingBoundary> canonicalBoundaries(List<RingBoundary> ringBoundaries) {
        if (ringBoundaries == null) {
            throw new IllegalArgumentException("ring boundaries are required");
        }
        ringBoundaries.forEach(boundary -> Objects.requireNonNull(boundary, "ring boundary"));
        return ringBoundaries.stream()
                .sorted(Comparator.comparingInt(boundary -> boundary.zone().progressionIndex()))
                .toList();
    }

    /**
     * Same null handling and ordering as canonicalBoundaries, here keyed on each anchor's zone.
     */
    private static List<TraderAnchor> canonicalAnchors(List<TraderAnchor> traderAnchors) {
        if (traderAnchors == null) {
            throw new IllegalArgumentException("trader anchors are required");
        }
        traderAnchors.forEach(anchor -> Objects.requireNonNull(anchor, "trader anchor"));
        return traderAnchors.stream()
                .sorted(Comparator.comparingInt(anchor -> anchor.zone().progressionIndex()))
                .toList();
    }

    /** Block-space zone origin. */
    public record Origin(int x, int z) {
        /**
         * The decode ranges repeat the constructor's bounds, so out-of-range JSON is rejected
         * while the fields are parsed.
         */
        public static final Codec<Origin> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS).fieldOf("x").forGetter(Origin::x),
                        Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS).fieldOf("z").forGetter(Origin::z)
                ).apply(instance, Origin::new));

        public Origin {
            // Widening to long before Math.abs matters: Math.abs(Integer.MIN_VALUE) stays negative
            // as an int and would pass the check.
            if (Math.abs((long) x) > MAXIMUM_RADIUS_BLOCKS || Math.abs((long) z) > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("zone origin lies outside the supported world border");
            }
        }
    }

    /** Deterministic outer boundary of one generated radial zone band. */
    public record RingBoundary(MacroZone zone, int outerRadiusBlocks, int minimumWidthBlocks) {
        /**
         * Both fields must lie in 1..MAXIMUM_RADIUS_BLOCKS, matching the constructor checks.
         */
        public static final Codec<RingBoundary> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                                MacroZone.CODEC.fieldOf("zone").forGetter(RingBoundary::zone),
                                Codec.intRange(1, MAXIMUM_RADIUS_BLOCKS)
                                        .fieldOf("outer_radius_blocks").forGetter(RingBoundary::outerRadiusBlocks),
                                Codec.intRange(1, MAXIMUM_RADIUS_BLOCKS)
                                        .fieldOf("minimum_width_blocks").forGetter(RingBoundary::minimumWidthBlocks))
                        .apply(instance, RingBoundary::new));

        public RingBoundary {
            Objects.requireNonNull(zone, "ring zone");
            // Only inner zones get a stored outer radius, so RADIOACTIVE is rejected here, whether
            // the boundary comes from the codec or direct construction.
            if (zone == MacroZone.RADIOACTIVE) {
                throw new IllegalArgumentException("the outermost zone has no finite ring boundary");
            }
            if (outerRadiusBlocks < 1 || outerRadiusBlocks > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("ring radius outside supported range");
            }
            if (minimumWidthBlocks < 1 || minimumWidthBlocks > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("minimum ring width outside supported range");
            }
        }
    }

    /** Trader world coordinate belonging to one macro zone. */
    public record TraderAnchor(String anchorId, MacroZone zone, int routeOrdinal, int x, int z) {
        /**
         * route_ordinal is limited to 0 through the number of MacroZone constants minus one. The
         * constructor additionally requires it to equal the zone's progression index.
         */
        public static final Codec<TraderAnchor> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                                Codec.STRING.fieldOf("anchor_id").forGetter(TraderAnchor::anchorId),
                                MacroZone.CODEC.fieldOf("zone").forGetter(TraderAnchor::zone),
                                Codec.intRange(0, MacroZone.values().length - 1)
                                        .fieldOf("route_ordinal").forGetter(TraderAnchor::routeOrdinal),
                                Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS)
                                        .fieldOf("x").forGetter(TraderAnchor::x),
                                Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS)
                                        .fieldOf("z").forGetter(TraderAnchor::z))
                        .apply(instance, TraderAnchor::new));

        public TraderAnchor {
            // The id is normalized first, so the stored id is the trimmed, lowercased form: "
            // Mod:Trader " becomes "mod:trader".
            anchorId = normalizeResourceId(anchorId, "trader anchor id");
            Objects.requireNonNull(zone, "trader anchor zone");
            // The ordinal duplicates information in the zone and is cross-checked so the two
            // cannot disagree.
            if (routeOrdinal != zone.progressionIndex()) {
                throw new IllegalArgumentException("trader anchor route ordinal must match its macro zone");
            }
            // The long cast has the same reason as in Origin: it keeps Integer.MIN_VALUE from
            // slipping past Math.abs.
            if (Math.abs((long) x) > MAXIMUM_RADIUS_BLOCKS || Math.abs((long) z) > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("trader anchor lies outside the supported world border");
            }
        }
    }

    /**
     * A null value becomes an empty string, which fails the pattern. The character limit, the
     * UTF-8 byte limit and the pattern all run on the trimmed, lowercased text.
     */
    private static String normalizeResourceId(String value, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() > MAX_TRADER_ANCHOR_ID_CHARACTERS
                || normalized.getBytes(StandardCharsets.UTF_8).length > MAX_TRADER_ANCHOR_ID_UTF8_BYTES
                || !normalized.matches(RESOURCE_ID_PATTERN)) {
            throw new IllegalArgumentException(label + " must be a bounded namespaced resource id");
        }
        return normalized;
    }

    /**
     * Plain mirror of the snapshot's components with no constructor checks, so field parsing can
     * finish before the snapshot's own normalization and validation run in toSnapshot.
     */
    private record Decoded(
            int schemaVersion,
            int layoutVersion,
            Origin origin,
            List<RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            List<TraderAnchor> traderAnchors,
            String progressionHash,
            Optional<ZoneTopologyV3> sharedTopology
    ) {
        /**
         * JSON keys are snake_case. shared_topology is optional: an absent key decodes to
         * Optional.empty, and an empty Optional is left out on encode.
         */
        private static final Codec<Decoded> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
                        Codec.INT.fieldOf("layout_version").forGetter(Decoded::layoutVersion),
                        Origin.CODEC.fieldOf("origin").forGetter(Decoded::origin),
                        RingBoundary.CODEC.listOf().fieldOf("ring_boundaries").forGetter(Decoded::ringBoundaries),
                        Codec.LONG.fieldOf("noise_salt").forGetter(Decoded::noiseSalt),
                        Codec.INT.fieldOf("noise_amplitude_blocks").forGetter(Decoded::noiseAmplitudeBlocks),
                        TraderAnchor.CODEC.listOf().fieldOf("trader_anchors").forGetter(Decoded::traderAnchors),
                        Codec.STRING.fieldOf("progression_hash").forGetter(Decoded::progressionHash),
                        ZoneTopologyV3.CODEC.optionalFieldOf("shared_topology").forGetter(Decoded::sharedTopology))
                        .apply(instance, Decoded::new));

        /**
         * Sorting, hash normalization and validation all happen here, inside the CODEC's try
         * block.
         */
        private ZoneLayoutSnapshot toSnapshot() {
            return new ZoneLayoutSnapshot(schemaVersion, layoutVersion, origin, ringBoundaries, noiseSalt,
                    noiseAmplitudeBlocks, traderAnchors, progressionHash, sharedTopology);
        }

        /**
         * Validates before encoding, so encoding an invalid snapshot fails.
         */
        private static Decoded from(ZoneLayoutSnapshot snapshot) {
            ZoneLayoutValidator.validate(snapshot);
            return new Decoded(snapshot.schemaVersion(), snapshot.layoutVersion(), snapshot.origin(),
                    snapshot.ringBoundaries(), snapshot.noiseSalt(), snapshot.noiseAmplitudeBlocks(),
                    snapshot.traderAnchors(), snapshot.progressionHash(), snapshot.sharedTopology());
        }
    }
}
