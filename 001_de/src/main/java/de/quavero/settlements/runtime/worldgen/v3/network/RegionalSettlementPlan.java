/*
 * Groups the plan's shared value types under one holder that cannot be instantiated: a point with
 * a codec, the role that sets a place's envelope radius, and a place's trader role.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Shared vocabulary of the regional settlement plan: points, location roles and trader roles. */
public final class RegionalSettlementPlan {
    private RegionalSettlementPlan() {
    }

    /** A horizontal block position, world or plan relative as its owner says. */
    public record Point(int x, int z) {
        /**
         * Serialises a point as a map with integer fields x and z; decoding fails if either field
         * is absent.
         */
        public static final Codec<Point> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(Point::x),
                Codec.INT.fieldOf("z").forGetter(Point::z)
        ).apply(instance, Point::new));
    }

    /**
     * Size class of one planned place. The envelope radius bounds the place's local envelope
     * around its anchor; larger places need more room.
     */
    public enum LocationRole {
        CAPITAL(256),
        TRADER_TOWN(192),
        SMALL_TOWN(160),
        VILLAGE(112),
        HAMLET(64);

        /**
         * Fixed per constant and given in blocks. The constants are declared from the largest
         * radius to the smallest.
         */
        private final int envelopeRadiusBlocks;

        LocationRole(int envelopeRadiusBlocks) {
            this.envelopeRadiusBlocks = envelopeRadiusBlocks;
        }

        public int envelopeRadiusBlocks() {
            return envelopeRadiusBlocks;
        }
    }

    /** Whether a place hosts the zone's primary trader, a regional trader or none. */
    public enum TraderRole {
        PRIMARY,
        REGIONAL,
        NONE
    }
}
