/*
 * Holds the external POI connection settings read from a data document and enforces in its compact
 * constructor that they match values fixed in code: versions, contract id, three routing limits
 * and the fallback connection type. The profile list is put into a canonical order and checked for
 * repeated selectors, so decoding through CODEC either yields a validated record or fails with the
 * constructor's exception.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record ExternalPoiConnectionDocument(
        int schemaVersion,
        int planVersion,
        String contractId,
        int maximumConnectionDistanceBlocks,
        int maximumConnectionsPerCity,
        int maximumRoutingNodes,
        ExternalPoiConnectionProfile.ConnectionType unknownSurfaceStructureFallback,
        List<ExternalPoiConnectionProfile> profiles
) {
    /**
     * intRange(1, 1) already refuses any version other than 1 during decoding; the constructor
     * repeats the check for records built directly in code.
     */
    public static final Codec<ExternalPoiConnectionDocument> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 1).fieldOf("schema_version").forGetter(ExternalPoiConnectionDocument::schemaVersion),
            Codec.intRange(1, 1).fieldOf("plan_version").forGetter(ExternalPoiConnectionDocument::planVersion),
            Codec.STRING.fieldOf("contract_id").forGetter(ExternalPoiConnectionDocument::contractId),
            Codec.INT.fieldOf("maximum_connection_distance_blocks")
                    .forGetter(ExternalPoiConnectionDocument::maximumConnectionDistanceBlocks),
            Codec.INT.fieldOf("maximum_connections_per_city")
                    .forGetter(ExternalPoiConnectionDocument::maximumConnectionsPerCity),
            Codec.INT.fieldOf("maximum_routing_nodes")
                    .forGetter(ExternalPoiConnectionDocument::maximumRoutingNodes),
            ExternalPoiConnectionProfile.ConnectionType.CODEC.fieldOf(
                    "unknown_surface_structure_fallback")
                    .forGetter(ExternalPoiConnectionDocument::unknownSurfaceStructureFallback),
            ExternalPoiConnectionProfile.CODEC.listOf().fieldOf("profiles")
                    .forGetter(ExternalPoiConnectionDocument::profiles)
    ).apply(i, ExternalPoiConnectionDocument::new));

    public ExternalPoiConnectionDocument {
        if (schemaVersion != 1 || planVersion != 1
                || !"b7_settlements:city_world/external_poi_connections_v1".equals(contractId)) {
            throw new IllegalArgumentException(
                    "unsupported external POI profile document");
        }
        // These limits are not tunable here: a document must state exactly 1000 blocks, 32
        // connections per city and 16,384 routing nodes, or it is rejected.
        if (maximumConnectionDistanceBlocks != 1000
                || maximumConnectionsPerCity != 32
                || maximumRoutingNodes != 16_384) {
            throw new IllegalArgumentException(
                    "external POI routing gates differ from code contract");
        }
        if (unknownSurfaceStructureFallback
                != ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER) {
            throw new IllegalArgumentException(
                    "unknown surface POIs may only receive a perimeter path");
        }
        // A null list becomes empty and a null entry fails with NullPointerException; sorting by
        // selector, then by structureTag with false before true, gives the same order whatever
        // order the document lists profiles in.
        profiles = profiles == null ? List.of() : profiles.stream()
                .map(profile -> Objects.requireNonNull(profile,
                        "external POI profile"))
                .sorted(Comparator.comparing(
                        ExternalPoiConnectionProfile::selector)
                        .thenComparing(
                                ExternalPoiConnectionProfile::structureTag))
                .toList();
        var seen = new HashSet<String>();
        for (var profile : profiles) {
            // The key includes the tag flag, so a selector x may appear once as a tag (#x) and
            // once as a plain selector (=x), but a second plain x is a duplicate.
            String scoped = (profile.structureTag() ? "#" : "=")
                    + profile.selector();
            if (!seen.add(scoped)) {
                throw new IllegalArgumentException(
                        "duplicate external POI selector " + scoped);
            }
        }
    }
}
