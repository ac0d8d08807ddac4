/*
 * Stores an absolute world point on the 16-block grid together with the natural first-air height
 * sampled there. The constructor rejects points off the grid and heights outside -2048 to 2047.
 * appendCanonical writes the anchor as "x,z,y".
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

/**
 * Absolute 16-block-aligned route anchor with its natural first-air height.
 */
public record RegionalRouteAnchor(
    RegionalSettlementPlan.Point worldPoint,
    int naturalFirstAirY
) {
    public static final int ALIGNMENT_BLOCKS = 16;
    /**
     * Both bounds are inclusive, so -2048 and 2047 are accepted and -2049 is not.
     */
    private static final int MINIMUM_WORLD_Y = -2048;
    private static final int MAXIMUM_WORLD_Y = 2047;

    public static final Codec<RegionalRouteAnchor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        RegionalSettlementPlan.Point.CODEC.fieldOf("world_point").forGetter(RegionalRouteAnchor::worldPoint),
        Codec.INT.fieldOf("natural_first_air_y").forGetter(RegionalRouteAnchor::naturalFirstAirY)
    ).apply(instance, RegionalRouteAnchor::new));

    public RegionalRouteAnchor {
        Objects.requireNonNull(worldPoint, "regional route anchor point");
        // floorMod makes negative coordinates work: -16 passes, while -24 leaves 8 and throws.
        if (Math.floorMod(worldPoint.x(), ALIGNMENT_BLOCKS) != 0
            || Math.floorMod(worldPoint.z(), ALIGNMENT_BLOCKS) != 0) {
            throw new IllegalArgumentException("regional route anchor must use the 16-block grid");
        }
        if (naturalFirstAirY < MINIMUM_WORLD_Y || naturalFirstAirY > MAXIMUM_WORLD_Y) {
            throw new IllegalArgumentException("invalid route-anchor natural height evidence");
        }
    }

    /**
     * For example, point (32,-48) with height 64 appends "32,-48,64".
     */
    void appendCanonical(StringBuilder builder) {
        builder.append(worldPoint.x()).append(',').append(worldPoint.z()).append(',')
            .append(naturalFirstAirY);
    }
}
