/*
 * Certifies one local-place envelope by binding the hashes of its settlement plan, asset catalog,
 * template, road graph and envelope, plus anchor, halo radius, seal stage, success flag and
 * generator-native counters, into one SHA-256 certificate hash. Every path to an instance, whether
 * the codec, create, sealed or a direct call, ends in the compact constructor, which recomputes
 * that hash from the other fields and rejects any mismatch. sealed feeds LocalLayoutEvidence into
 * create, which hashes the inputs and then constructs. requireFinalSuccess is a separate gate that
 * callers invoke to demand a clean exact seal. measureGeometry independently counts envelope and
 * halo columns into GeometryCounters.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

/** Hashed certificate for a local-place envelope at an analytical or generator-native seal stage. */
public record LocalEnvelopeCertificate(
        int schemaVersion, String settlementPlanHash, String assetCatalogHash,
        String templateHash, String localRoadGraphHash, String envelopeHash, RegionalSettlementPlan.Point anchor,
        int haloBlocks, SealStage stage, boolean successful,
        GeneratorNativeEvidence generatorNativeEvidence, String certificateHash) {

    /**
     * Both the codec's intRange and the compact constructor accept only this value, so raising it
     * makes every stored version-1 certificate fail to decode.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Decoding ends in the canonical constructor, so a record whose certificate_hash does not
     * match the other decoded fields throws there instead of producing an instance; all twelve
     * fields are required.
     */
    public static final Codec<LocalEnvelopeCertificate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION).fieldOf("schema_version")
                    .forGetter(LocalEnvelopeCertificate::schemaVersion),
            Codec.STRING.fieldOf("settlement_plan_hash").forGetter(LocalEnvelopeCertificate::settlementPlanHash),
            Codec.STRING.fieldOf("asset_catalog_hash").forGetter(LocalEnvelopeCertificate::assetCatalogHash),
            Codec.STRING.fieldOf("template_hash").forGetter(LocalEnvelopeCertificate::templateHash),
            Codec.STRING.fieldOf("local_road_graph_hash").forGetter(LocalEnvelopeCertificate::localRoadGraphHash),
            Codec.STRING.fieldOf("envelope_hash").forGetter(LocalEnvelopeCertificate::envelopeHash),
            RegionalSettlementPlan.Point.CODEC.fieldOf("anchor").forGetter(LocalEnvelopeCertificate::anchor),
            Codec.INT.fieldOf("halo_blocks").forGetter(LocalEnvelopeCertificate::haloBlocks),
            SealStage.CODEC.fieldOf("stage").forGetter(LocalEnvelopeCertificate::stage),
            Codec.BOOL.fieldOf("successful").forGetter(LocalEnvelopeCertificate::successful),
            GeneratorNativeEvidence.CODEC.fieldOf("generator_native_evidence").forGetter(LocalEnvelopeCertificate::generatorNativeEvidence),
            Codec.STRING.fieldOf("certificate_hash").forGetter(LocalEnvelopeCertificate::certificateHash))
            .apply(instance, LocalEnvelopeCertificate::new));

    /**
     * Each hash field is replaced by what requireHash returns before the expected hash is
     * computed, so the comparison runs on those returned values and not on the raw arguments.
     */
    public LocalEnvelopeCertificate {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported local-envelope certificate schema");
        }
        settlementPlanHash = LocalLayoutEvidence.requireHash(settlementPlanHash,
                "certificate settlement plan hash");
        assetCatalogHash = LocalLayoutEvidence.requireHash(assetCatalogHash, "certificate asset catalog hash");
        templateHash = LocalLayoutEvidence.requireHash(templateHash, "certificate template hash");
        localRoadGraphHash = LocalLayoutEvidence.requireHash(localRoadGraphHash,
                "certificate local road-graph hash");
        envelopeHash = LocalLayoutEvidence.requireHash(envelopeHash, "certificate envelope hash");
        anchor = Objects.requireNonNull(anchor, "certificate anchor");
        // The halo radius is limited to 0 through 4096 inclusive, the same range measureGeometry
        // enforces.
        if (haloBlocks < 0 || haloBlocks > 4096) {
            throw new IllegalArgumentException("invalid local-envelope halo radius");
        }
        stage = Objects.requireNonNull(stage, "certificate seal stage");
        generatorNativeEvidence = Objects.requireNonNull(generatorNativeEvidence,
                "generator-native local-envelope evidence");
        certificateHash = LocalLayoutEvidence.requireHash(certificateHash,
                "local-envelope certificate hash");
        // certificateHash itself is left out of the hashed text, so the stored hash can be checked
        // against the rest of the record.
        String expected = certificateHashOf(schemaVersion, settlementPlanHash, assetCatalogHash,
                templateHash, localRoadGraphHash, envelopeHash, anchor, haloBlocks, stage, successful,
                generatorNativeEvidence);
        // For example, editing halo_blocks from 8 to 9 in stored data without recomputing
        // certificate_hash makes this check throw when the record is decoded.
        if (!certificateHash.equals(expected)) {
            throw new IllegalArgumentException("local-envelope certificate hash mismatch");
        }
    }

    /** Creates a certificate whose hash is computed from the normalized inputs. */
    public static LocalEnvelopeCertificate create(
            String settlementPlanHash, String assetCatalogHash, String templateHash,
            String localRoadGraphHash, String envelopeHash, RegionalSettlementPlan.Point anchor,
            int requestedHaloBlocks, SealStage stage, boolean successful,
            GeneratorNativeEvidence generatorNativeEvidence) {
        // Inputs go through requireHash before hashing so the hash covers the same values the
        // constructor will recompute it from; hashing raw inputs that requireHash alters would
        // make the constructor reject the result.
        String normalizedPlanHash = LocalLayoutEvidence.requireHash(settlementPlanHash,
                "certificate settlement plan hash");
        String normalizedAssetCatalogHash = LocalLayoutEvidence.requireHash(assetCatalogHash,
                "certificate asset catalog hash");
        String normalizedTemplateHash = LocalLayoutEvidence.requireHash(templateHash,
                "certificate template hash");
        String normalizedRoadGraphHash = LocalLayoutEvidence.requireHash(localRoadGraphHash,
                "certificate local road-graph hash");
        String normalizedEnvelopeHash = LocalLayoutEvidence.requireHash(envelopeHash,
                "certificate envelope hash");
        RegionalSettlementPlan.Point normalizedAnchor = Objects.requireNonNull(anchor, "certificate anchor");
        SealStage normalizedStage = Objects.requireNonNull(stage, "certificate seal stage");
        GeneratorNativeEvidence normalizedEvidence = Objects.requireNonNull(generatorNativeEvidence,
                "generator-native local-envelope evidence");
        // requestedHaloBlocks is not range-checked here; an out-of-range value is hashed and then
        // rejected by the constructor.
        String hash = certificateHashOf(CURRENT_SCHEMA_VERSION, normalizedPlanHash,
                normalizedAssetCatalogHash, normalizedTemplateHash, normalizedRoadGraphHash,
                normalizedEnvelopeHash, normalizedAnchor, requestedHaloBlocks, normalizedStage,
                successful, normalizedEvidence);
        return new LocalEnvelopeCertificate(CURRENT_SCHEMA_VERSION, normalizedPlanHash,
                normalizedAssetCatalogHash, normalizedTemplateHash, normalizedRoadGraphHash,
                normalizedEnvelopeHash, normalizedAnchor, requestedHaloBlocks, normalizedStage,
                successful, normalizedEvidence, hash);
    }

    /** Seals the layout evidence as a successful generator-native exact certificate. */
    public static LocalEnvelopeCertificate sealed(
            LocalLayoutEvidence localEvidence, RegionalSettlementPlan.Point anchor, int requestedHaloBlocks,
            GeneratorNativeEvidence generatorNativeEvidence) {
        LocalLayoutEvidence evidence = Objects.requireNonNull(localEvidence, "local layout evidence");
        // The stage is always GENERATOR_NATIVE_EXACT and the flag always true, but
        // requireFinalSuccess is not called, so evidence with non-zero rejection counters still
        // yields a certificate that fails that later check.
        return create(evidence.settlementPlanHash(), evidence.assetCatalogHash(),
                evidence.templateHash(), evidence.localRoadGraphHash(), evidence.envelopeHash(),
                anchor, requestedHaloBlocks, SealStage.GENERATOR_NATIVE_EXACT, true,
                generatorNativeEvidence);
    }

    /**
     * Fourteen non-negative counters and an evidence hash; the first five count columns checked,
     * and the remaining nine count rejections or water repairs, which requireFinalSuccess requires
     * to be zero.
     */
    public record GeneratorNativeEvidence(
            long envelopeColumnsChecked, long dryCoreColumnsChecked,
            long futureReservationDryColumnsChecked, long bridgeChannelColumnsChecked,
            long haloColumnsChecked, long rejectedDryCoreColumns,
            long rejectedFutureReservationDryColumns, long rejectedOceanBiomeColumns,
            long rejectedOceanLikeColumns, long rejectedLargeInlandWaterColumns,
            long posthocWaterRemoved, long oceanColumnsFilled, long waterReplacementWrites,
            long waterWallColumns, String evidenceHash) {

        /**
         * Every field is required, and the group order matches the record's parameter order that
         * GeneratorNativeEvidence::new expects.
         */
        public static final Codec<GeneratorNativeEvidence> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.LONG.fieldOf("envelope_columns_checked")
                                .forGetter(GeneratorNativeEvidence::envelopeColumnsChecked),
                        Codec.LONG.fieldOf("dry_core_columns_checked")
                                .forGetter(GeneratorNativeEvidence::dryCoreColumnsChecked),
                        Codec.LONG.fieldOf("future_reservation_dry_columns_checked")
                                .forGetter(GeneratorNativeEvidence::futureReservationDryColumnsChecked),
                        Codec.LONG.fieldOf("bridge_channel_columns_checked")
                                .forGetter(GeneratorNativeEvidence::bridgeChannelColumnsChecked),
                        Codec.LONG.fieldOf("halo_columns_checked")
                                .forGetter(GeneratorNativeEvidence::haloColumnsChecked),
                        Codec.LONG.fieldOf("rejected_dry_core_columns")
                                .forGetter(GeneratorNativeEvidence::rejectedDryCoreColumns),
                        Codec.LONG.fieldOf("rejected_future_reservation_dry_columns")
                                .forGetter(GeneratorNativeEvidence::rejectedFutureReservationDryColumns),
                        Codec.LONG.fieldOf("rejected_ocean_biome_columns")
                                .forGetter(GeneratorNativeEvidence::rejectedOceanBiomeColumns),
                        Codec.LONG.fieldOf("rejected_ocean_like_columns")
                                .forGetter(GeneratorNativeEvidence::rejectedOceanLikeColumns),
                        Codec.LONG.fieldOf("rejected_large_inland_water_columns")
                                .forGetter(GeneratorNativeEvidence::rejectedLargeInlandWaterColumns),
                        Codec.LONG.fieldOf("posthoc_water_removed")
                                .forGetter(GeneratorNativeEvidence::posthocWaterRemoved),
                        Codec.LONG.fieldOf("ocean_columns_filled")
                                .forGetter(GeneratorNativeEvidence::oceanColumnsFilled),
                        Codec.LONG.fieldOf("water_replacement_writes")
                                .forGetter(GeneratorNativeEvidence::waterReplacementWrites),
                        Codec.LONG.fieldOf("water_wall_columns")
                                .forGetter(GeneratorNativeEvidence::waterWallColumns),
                        Codec.STRING.fieldOf("evidence_hash")
                                .forGetter(GeneratorNativeEvidence::evidenceHash))
                .apply(instance, GeneratorNativeEvidence::new));

        /**
         * Zero passes for every counter here; only requireFinalSuccess demands positive checked
         * counts.
         */
        public GeneratorNativeEvidence {
            if (envelopeColumnsChecked < 0 || dryCoreColumnsChecked < 0
                    || futureReservationDryColumnsChecked < 0 || bridgeChannelColumnsChecked < 0
                    || haloColumnsChecked < 0 || rejectedDryCoreColumns < 0
                    || rejectedFutureReservationDryColumns < 0 || rejectedOceanBiomeColumns < 0
                    || rejectedOceanLikeColumns < 0 || rejectedLargeInlandWaterColumns < 0
                    || posthocWaterRemoved < 0 || oceanColumnsFilled < 0 || waterReplacementWrites < 0
                    || waterWallColumns < 0) {
                throw new IllegalArgumentException("negative generator-native evidence counter");
            }
            // The evidence hash goes through requireHash but is never recomputed from the
            // counters, unlike the certificate hash.
            evidenceHash = LocalLayoutEvidence.requireHash(evidenceHash,
                    "generator-native evidence hash");
        }

        /**
         * Field order and the '|' separators are part of the certificate hash input, so reordering
         * or adding a field changes every computed hash and makes previously stored certificates
         * fail the constructor check.
         */
        void appendCanonical(StringBuilder builder) {
            builder.append(envelopeColumnsChecked).append('|').append(dryCoreColumnsChecked)
                    .append('|').append(futureReservationDryColumnsChecked).append('|')
                    .append(bridgeChannelColumnsChecked).append('|').append(haloColumnsChecked)
                    .append('|').append(rejectedDryCoreColumns).append('|')
                    .append(rejectedFutureReservationDryColumns).append('|')
                    .append(rejectedOceanBiomeColumns).append('|')
                    .append(rejectedOceanLikeColumns).append('|')
                    .append(rejectedLargeInlandWaterColumns).append('|')
                    .append(posthocWaterRemoved).append('|').append(oceanColumnsFilled)
                    .append('|').append(waterReplacementWrites).append('|')
                    .append(waterWallColumns).append('|').append(evidenceHash);
        }
    }

    /**
     * The serialized names, not the constant names, enter both the codec and the hashed text, so
     * renaming a serialized name invalidates stored certificates.
     */
    public enum SealStage {
        ANALYTICAL_BROAD_PHASE("analytical_broad_phase"),
        GENERATOR_NATIVE_EXACT("generator_native_exact");

        /**
         * Encoding writes serializedName; decoding goes through decode, which accepts variants in
         * case and surrounding whitespace.
         */
        public static final Codec<SealStage> CODEC = Codec.STRING.comapFlatMap(
                LocalEnvelopeCertificate.SealStage::decode,
                LocalEnvelopeCertificate.SealStage::serializedName);

        private final String serializedName;

        SealStage(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Input is trimmed and lower-cased with Locale.ROOT, so " Generator_Native_Exact " decodes
         * to GENERATOR_NATIVE_EXACT; null becomes the empty string, which matches no stage and
         * falls through to the error.
         */
        private static DataResult<SealStage> decode(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (SealStage stage : values()) {
                if (stage.serializedName.equals(normalized)) {
                    return DataResult.success(stage);
                }
            }
            // The error message quotes the original, unnormalized value.
            return DataResult.error(() -> "unknown local-envelope seal stage " + value);
        }
    }

    /**
     * Produces the same text that certificateHashOf hashes, then appends '|' and the certificate
     * hash itself, so its output carries the hash along with the fields that determine it.
     */
    void appendCanonical(StringBuilder builder) {
        builder.append(schemaVersion).append('|').append(settlementPlanHash).append('|')
                .append(assetCatalogHash).append('|').append(templateHash).append('|')
                .append(localRoadGraphHash).append('|').append(envelopeHash).append('|')
                .append(anchor.x()).append(',').append(anchor.z()).append('|').append(haloBlocks)
                .append('|').append(stage.serializedName).append('|').append(successful).append('|');
        generatorNativeEvidence.appendCanonical(builder);
        builder.append('|').append(certificateHash);
    }

    /**
     * Joins the fields with '|', writes the anchor as "x,z" and the flag as "true" or "false",
     * then appends the evidence fields; a version-1, halo-16 exact seal starts "1|", followed by
     * the five hashes, the anchor, then "16|generator_native_exact|true|".
     */
    private static String certificateHashOf(
            int schemaVersion, String settlementPlanHash, String assetCatalogHash,
            String templateHash, String localRoadGraphHash, String envelopeHash, RegionalSettlementPlan.Point anchor,
            int haloBlocks, SealStage stage, boolean successful,
            GeneratorNativeEvidence generatorNativeEvidence) {
        // The 768-character capacity is only an initial size hint; the builder grows if the text
        // is longer.
        StringBuilder builder = new StringBuilder(768).append(schemaVersion).append('|')
                .append(settlementPlanHash).append('|').append(assetCatalogHash).append('|')
                .append(templateHash).append('|').append(localRoadGraphHash).append('|')
                .append(envelopeHash).append('|').append(anchor.x()).append(',')
                .append(anchor.z()).append('|').append(haloBlocks).append('|')
                .append(stage.serializedName).append('|').append(successful).append('|');
        generatorNativeEvidence.appendCanonical(builder);
        try {
            // The digest is taken over UTF-8 bytes and rendered by HexFormat.of() as 64 lower-case
            // hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(builder.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // The Java platform specification requires SHA-256 support, so this branch is not
            // expected to run.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /** Column counts measured from a local-place envelope. */
    public record GeometryCounters(
            long envelopeColumns, long dryCoreColumns, long futureReservationDryColumns,
            long bridgeChannelColumns, long haloColumns) {
        /**
         * Rules enforced: at least one envelope and one dry-core column, dry core within the
         * envelope, future reservation within dry core, bridge channel within the envelope, and at
         * least as many halo columns as envelope columns.
         */
        public GeometryCounters {
            if (envelopeColumns < 1 || dryCoreColumns < 1 || futureReservationDryColumns < 0
                    || bridgeChannelColumns < 0 || haloColumns < envelopeColumns
                    || dryCoreColumns > envelopeColumns
                    || futureReservationDryColumns > dryCoreColumns
                    || bridgeChannelColumns > envelopeColumns) {
                throw new IllegalArgumentException("invalid local-envelope geometry counters");
            }
        }
    }

    /**
     * Passes only when the flag is true, the stage is exact, the envelope, dry-core and halo
     * checked counts are positive, and all nine rejection or repair counters are zero; the
     * future-reservation and bridge-channel checked counts may be zero.
     */
    public void requireFinalSuccess() {
        if (!successful || stage != SealStage.GENERATOR_NATIVE_EXACT
                || generatorNativeEvidence.envelopeColumnsChecked() <= 0
                || generatorNativeEvidence.dryCoreColumnsChecked() <= 0
                || generatorNativeEvidence.haloColumnsChecked() <= 0
                || generatorNativeEvidence.rejectedDryCoreColumns() != 0
                || generatorNativeEvidence.rejectedFutureReservationDryColumns() != 0
                || generatorNativeEvidence.rejectedOceanBiomeColumns() != 0
                || generatorNativeEvidence.rejectedOceanLikeColumns() != 0
                || generatorNativeEvidence.rejectedLargeInlandWaterColumns() != 0
                || generatorNativeEvidence.posthocWaterRemoved() != 0
                || generatorNativeEvidence.oceanColumnsFilled() != 0
                || generatorNativeEvidence.waterReplacementWrites() != 0
                || generatorNativeEvidence.waterWallColumns() != 0) {
            throw new IllegalArgumentException(
                    "local-envelope certificate is not a successful final native seal");
        }
    }

    /** Measures the envelope's column counts and validates the categories of its spans. */
    public static GeometryCounters measureGeometry(LocalPlaceEnvelope envelope, int haloBlocks) {
        // A null envelope fails here with a message, before any span is read.
        LocalPlaceEnvelope verifiedEnvelope = java.util.Objects.requireNonNull(envelope,
                "local-place envelope");
        // Uses the same 0 to 4096 bound as the certificate constructor, so any measured halo can
        // also be certified.
        if (haloBlocks < 0 || haloBlocks > 4096) {
            throw new IllegalArgumentException("invalid local-envelope measurement halo");
        }
        long envelopeColumns = 0L;
        long dryColumns = 0L;
        long futureDryColumns = 0L;
        long bridgeChannelColumns = 0L;
        for (LocalPlaceEnvelope.RowSpan span : verifiedEnvelope.rowSpans()) {
            // Spans are inclusive and widened to long before subtracting, so minX -3 and maxX 4
            // give 4 - (-3) + 1 = 8 columns; addExact throws ArithmeticException rather than
            // wrapping on overflow.
            long width = Math.addExact(Math.subtractExact((long) span.maxX(), span.minX()), 1L);
            envelopeColumns = Math.addExact(envelopeColumns, width);
            // Category rules checked per span: a built core must also be dry core and must not be
            // a future reservation, and a future reservation must also be dry core.
            boolean builtCore = span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE);
            boolean dryCore = span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE);
            boolean futureReservation = span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION);
            if (builtCore && !dryCore) {
                throw new IllegalArgumentException("built core lacks its DRY_CORE category");
            }
            if (builtCore && futureReservation) {
                throw new IllegalArgumentException("built core overlaps a future reservation");
            }
            // Dry-core width is added before the future-reservation checks, so every
            // future-reservation column has already been counted as dry core, which is what keeps
            // GeometryCounters' future <= dry rule true.
            if (dryCore) {
                dryColumns = Math.addExact(dryColumns, width);
            }
            if (futureReservation) {
                if (!dryCore) {
                    throw new IllegalArgumentException("future reservation lacks its DRY_CORE category");
                }
                futureDryColumns = Math.addExact(futureDryColumns, width);
            }
            // Bridge-channel width is counted whatever other categories the span has, so a column
            // can appear in both the dry and the bridge totals.
            if (span.hasCategory(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL)) {
                bridgeChannelColumns = Math.addExact(bridgeChannelColumns, width);
            }
        }
        LocalPlaceEnvelope.Bounds bounds = verifiedEnvelope.bounds();
        long haloColumns = 0L;
        // Rows run from minZ - halo through maxZ + halo inclusive; for minZ 10, maxZ 12 and halo
        // 2, that is z = 8 through 14, seven rows, and the exact arithmetic throws if either end
        // leaves the int range.
        int first = Math.subtractExact(bounds.minZ(), haloBlocks);
        int lastZ = Math.addExact(bounds.maxZ(), haloBlocks);
        // The loop has no condition and breaks after handling lastZ, because a z <= lastZ test
        // would never turn false if lastZ were Integer.MAX_VALUE.
        for (int z = first; ; z++) {
            for (LocalPlaceEnvelope.XInterval interval
                    : verifiedEnvelope.dilatedIntervalsAtZ(z, haloBlocks)) {
                // Each dilated interval adds its inclusive width, computed in long with the same
                // overflow checks as the span widths above.
                haloColumns = Math.addExact(haloColumns, Math.addExact(
                        Math.subtractExact((long) interval.maxX(), interval.minX()), 1L));
            }
            if (z == lastZ) {
                break;
            }
        }
        // The GeometryCounters constructor validates the totals, so an envelope with no spans, or
        // with no dry-core span, ends here with IllegalArgumentException rather than returning
        // zero counts.
        return new GeometryCounters(envelopeColumns, dryColumns, futureDryColumns,
                bridgeChannelColumns, haloColumns);
    }

    /**
     * Whether the span is built, dry core that is neither a future reservation
     * nor a local bridge channel.
     */
    static boolean isEngineeredBuiltCoreFill(LocalPlaceEnvelope.RowSpan span) {
        // A null span throws NullPointerException with a message; otherwise the result is true
        // only when all four category tests agree.
        Objects.requireNonNull(span, "local-place row span");
        return span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)
                && span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                && !span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION)
                && !span.hasCategory(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL);
    }
}
